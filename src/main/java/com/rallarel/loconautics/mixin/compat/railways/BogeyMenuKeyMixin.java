/*
 * Lets the bogey menu key also open the menu while the player holds this mod's bogey item. The
 * wrapped isHolding call runs first with the original predicate, and only if that misses it runs
 * again with a predicate matching BogeyItem stacks.
 */
package com.rallarel.loconautics.mixin.compat.railways;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.rallarel.loconautics.content.casingpicker.BogeyItem;

import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com.railwayteam.railways.content.bogey_menu.handler.BogeyMenuEventsHandler", remap = false)
public abstract class BogeyMenuKeyMixin {

    @WrapOperation(
            method = "onKeyInput",
            at = @At(value = "INVOKE", target = "Lcom/railwayteam/railways/util/EntityUtils;isHolding(Lnet/minecraft/world/entity/player/Player;Ljava/util/function/Predicate;)Z")
    )
    private static boolean loconautics$alsoOpenForBogey(Player player, Predicate<ItemStack> test, Operation<Boolean> original) {
        // The second call runs only on a miss, and both go through the original operation, so any
        // other wrappers on this call still run.
        return original.call(player, test) || original.call(player, (Predicate<ItemStack>) s -> s.getItem() instanceof BogeyItem);
    }
}
