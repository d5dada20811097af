/*
 * After any creative tab builds its contents, rebuilds the display items of the Loconautics tab
 * only. It passes a mutable copy of them to CreativeSections and stores the result in their place,
 * and leaves every other tab as built.
 */
package com.rallarel.loconautics.mixin;

import com.rallarel.loconautics.common.creative.CreativeSections;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the Loconautics tab's display items with the layout from {@link CreativeSections}
 * once the tab's contents are built.
 */
@Mixin(value = CreativeModeTab.class, remap = false, priority = 2000)
public class CreativeTabBannerRowMixin {

    @Shadow private Collection<ItemStack> displayItems;

    @Inject(method = "buildContents", at = @At("TAIL"))
    private void loconautics$reserveBannerRow(CreativeModeTab.ItemDisplayParameters parameters, CallbackInfo ci) {
        // Until the tab's registry entry is bound there is no tab to compare with, so the layout
        // is skipped.
        if (!LoconauticsRegistries.LOCONAUTICS_TAB.isBound()) return;
        // An identity check is needed because this injection runs for every CreativeModeTab
        // instance.
        if ((Object) this != LoconauticsRegistries.LOCONAUTICS_TAB.get()) return;

        displayItems = CreativeSections.layout(new ArrayList<>(displayItems));
    }
}
