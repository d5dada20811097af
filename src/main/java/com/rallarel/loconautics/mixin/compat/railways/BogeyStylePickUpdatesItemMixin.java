/*
 * After the server handles a bogey style selection packet, writes the sender's current Railways
 * selection into the bogey choice component of each bogey item they hold. Both hands are checked,
 * so bogey items in each hand get the same choice. Injecting at RETURN makes the lookup run after
 * the packet's own handling.
 */
package com.rallarel.loconautics.mixin.compat.railways;

import com.rallarel.loconautics.compat.railways.RailwaysBogeyChoice;
import com.rallarel.loconautics.content.casingpicker.BogeyItem;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.railwayteam.railways.util.packet.BogeyStyleSelectionPacket", remap = false)
public abstract class BogeyStylePickUpdatesItemMixin {

    @Inject(method = "handle(Lnet/minecraft/server/level/ServerPlayer;)V", at = @At("RETURN"))
    private void loconautics$restyleHeldBogey(ServerPlayer sender, CallbackInfo ci) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = sender.getItemInHand(hand);
            if (held.getItem() instanceof BogeyItem) {
                held.set(LoconauticsRegistries.BOGEY_CHOICE.get(), RailwaysBogeyChoice.selected(sender.getUUID()));
            }
        }
    }
}
