/*
 * When a bogey style selection packet is constructed, stores the chosen style and size for the
 * player returned by the client accessor, through the server handler's addStyle invoker. That
 * keeps the handler's per-player record in step with the pick made in the menu.
 */
package com.rallarel.loconautics.mixin.compat.railways;

import com.rallarel.loconautics.client.ClientAccess;
import com.simibubi.create.content.trains.bogey.BogeySizes;
import com.simibubi.create.content.trains.bogey.BogeyStyle;

import net.createmod.catnip.data.Pair;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.railwayteam.railways.util.packet.BogeyStyleSelectionPacket", remap = false)
public abstract class BogeyStyleSelectionPacketMixin {

    @Inject(method = "<init>(Lcom/simibubi/create/content/trains/bogey/BogeyStyle;Lcom/simibubi/create/content/trains/bogey/BogeySizes$BogeySize;)V", at = @At("RETURN"))
    private void loconautics$rememberPick(BogeyStyle style, BogeySizes.BogeySize size, CallbackInfo ci) {
        Player player = ClientAccess.player();
        // With no player available, nothing is stored and the packet is built as usual.
        if (player != null) {
            BogeyMenuHandlerServerAccessor.loconautics$addStyle(player.getUUID(), Pair.of(style, size));
        }
    }
}
