/*
 * Each injection below asks loconautics$panelDriven, which reads the owning block entity's current
 * block state through PanelLink.isPanel on every call, so no flag is stored and a link changing
 * skin changes behaviour at once. When the check fails, Create's original method runs unchanged.
 */
package com.rallarel.loconautics.mixin.create.link;

import com.rallarel.loconautics.content.controls.panel.PanelLink;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A link whose block is a panel has neither frequency slots nor a signal: it ignores slot clicks,
 *  refuses to take a frequency, transmits nothing and ignores what it receives. */
@Mixin(value = LinkBehaviour.class, remap = false)
public abstract class LinkBehaviourPanelMixin extends BlockEntityBehaviour {

    /**
     * This constructor exists only so the class compiles against BlockEntityBehaviour; Mixin
     * merges the class into LinkBehaviour and never calls it.
     */
    private LinkBehaviourPanelMixin() { super(null); }

    private boolean loconautics$panelDriven() {
        // With no block entity the link counts as not a panel, so normal behaviour runs.
        return blockEntity != null && PanelLink.isPanel(blockEntity.getBlockState());
    }

    @Inject(method = "testHit", at = @At("HEAD"), cancellable = true)
    private void loconautics$blockFrequencySlots(Boolean first, Vec3 hit, CallbackInfoReturnable<Boolean> cir) {
        // Reporting no hit keeps clicks from reaching either frequency slot.
        if (loconautics$panelDriven()) cir.setReturnValue(false);
    }

    @Inject(method = "setFrequency", at = @At("HEAD"), cancellable = true)
    private void loconautics$lockFrequency(boolean first, ItemStack stack, CallbackInfo ci) {
        // Cancelling at the head leaves the stored frequency untouched.
        if (loconautics$panelDriven()) ci.cancel();
    }

    @Inject(method = "getTransmittedStrength", at = @At("HEAD"), cancellable = true)
    private void loconautics$muteTransmission(CallbackInfoReturnable<Integer> cir) {
        // A strength of zero means a panel link never powers its network.
        if (loconautics$panelDriven()) cir.setReturnValue(0);
    }

    @Inject(method = "setReceivedStrength", at = @At("HEAD"), cancellable = true)
    private void loconautics$muteReception(int networkPower, CallbackInfo ci) {
        // Incoming network power is discarded, so the received state keeps its previous value.
        if (loconautics$panelDriven()) ci.cancel();
    }
}
