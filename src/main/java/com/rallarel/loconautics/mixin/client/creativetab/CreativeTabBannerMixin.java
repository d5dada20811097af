/*
 * Draws extra overlay each frame after the creative inventory screen finishes rendering, but only
 * while the Loconautics tab is the selected one. The tab banner is drawn first, with the tab's
 * display name, then the section banners. On any other tab the banner is switched off through
 * setPlaying(false).
 */
package com.rallarel.loconautics.mixin.client.creativetab;

import com.rallarel.loconautics.client.gui.CreativeSectionBanners;
import com.rallarel.loconautics.client.gui.CreativeTabBanner;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draw the Loconautics creative-tab banner after vanilla renders.
 */
@Mixin(value = CreativeModeInventoryScreen.class, remap = false)
public class CreativeTabBannerMixin {

    /**
     * The screen's static selected tab, compared by identity with the registered Loconautics tab.
     */
    @Shadow
    private static CreativeModeTab selectedTab;

    @Inject(method = "render", at = @At("TAIL"))
    private void loconautics$renderBanner(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // isBound is checked first so get() is only reached once the tab holder has a value.
        if (LoconauticsRegistries.LOCONAUTICS_TAB.isBound() && selectedTab == LoconauticsRegistries.LOCONAUTICS_TAB.get()) {
            CreativeTabBanner.render((CreativeModeInventoryScreen) (Object) this, graphics, mouseX, mouseY, selectedTab.getDisplayName());
            CreativeSectionBanners.render((CreativeModeInventoryScreen) (Object) this, graphics);
        } else {
            // Runs on every frame that shows another tab, not only when the selection changes.
            CreativeTabBanner.setPlaying(false);
        }
    }
}
