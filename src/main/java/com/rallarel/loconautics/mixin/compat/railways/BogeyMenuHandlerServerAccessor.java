/*
 * Exposes the static getStyle and addStyle methods of the server-side bogey menu handler, which
 * read and store a bogey style and size pair keyed by player UUID. The mixin replaces the throwing
 * bodies with calls to the target methods.
 */
package com.rallarel.loconautics.mixin.compat.railways;

import com.simibubi.create.content.trains.bogey.BogeySizes;
import com.simibubi.create.content.trains.bogey.BogeyStyle;

import java.util.UUID;

import net.createmod.catnip.data.Pair;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

@Pseudo
@Mixin(targets = "com.railwayteam.railways.content.bogey_menu.handler.BogeyMenuHandlerServer", remap = false)
public interface BogeyMenuHandlerServerAccessor {
    @Invoker("getStyle")
    static Pair<BogeyStyle, BogeySizes.BogeySize> loconautics$getStyle(UUID player) { throw new AssertionError(); }

    @Invoker("addStyle")
    static void loconautics$addStyle(UUID player, Pair<BogeyStyle, BogeySizes.BogeySize> style) { throw new AssertionError(); }
}
