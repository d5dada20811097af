/*
 * Records which item row the creative picker is scrolled to, so the banner code can read it from
 * CreativeTabBanner.currentRow.
 */
package com.rallarel.loconautics.mixin.client.creativetab;

import com.rallarel.loconautics.client.gui.CreativeTabBanner;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Capture the row when the creative inventory scrolls.
 */
@Mixin(value = CreativeModeInventoryScreen.ItemPickerMenu.class, remap = false)
public abstract class CreativeTabScrollRowMixin {

    @Shadow
    protected abstract int getRowIndexForScroll(float pos);

    /**
     * Runs at the head of scrollTo, so the row comes from the incoming position before the menu
     * applies it.
     */
    @Inject(method = "scrollTo", at = @At("HEAD"))
    private void loconautics$trackRow(float pos, CallbackInfo ci) {
        // Uses the menu's own position-to-row conversion, so the stored row matches the row the
        // picker shows.
        CreativeTabBanner.currentRow = getRowIndexForScroll(pos);
    }
}
