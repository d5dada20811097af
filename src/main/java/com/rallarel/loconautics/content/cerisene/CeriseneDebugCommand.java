package com.rallarel.loconautics.content.cerisene;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The Cerisene dev command, added as a branch of a given command tree. It reports the heat of the
 * block under the crosshair: the stored state and the live {@link CeriseneHeat#heatSourceNear heat-source}
 * and {@link CeriseneHeat#waterAdjacent water-adjacency} checks. It reports state only, with no side
 * effects.
 */
public final class CeriseneDebugCommand {
    /** Crosshair reach in blocks. */
    private static final double REACH = 8.0;

    /**
     * Static helpers only; never instantiated.
     */
    private CeriseneDebugCommand() {
    }

    /** Adds {@code cerisene} (heat of the targeted block) to the given literal. */
    public static void addBranch(LiteralArgumentBuilder<CommandSourceStack> root) {
        // getPlayerOrException fails the command for sources that are not players, such as the
        // console.
        root.then(Commands.literal("cerisene")
                .executes(ctx -> heat(ctx.getSource().getPlayerOrException())));
    }

    /** Reports the targeted block's heat and the source and water checks to the player. */
    private static int heat(ServerPlayer player) {
        // The last argument is false, so fluids are not hit and the ray passes through liquid to
        // the block behind.
        HitResult hit = player.pick(REACH, 0.0F, false);
        // A miss still returns a BlockHitResult typed MISS, so the type must be checked as well as
        // the class.
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
            player.sendSystemMessage(Component.literal("no block under the crosshair"));
            return 0;
        }
        BlockState state = player.level().getBlockState(blockHit.getBlockPos());
        if (!(state.getBlock() instanceof CeriseneBlock)) {
            player.sendSystemMessage(Component.literal("not a Cerisene Block"));
            return 0;
        }
        int heat = state.getValue(CeriseneBlock.HEAT);
        // Both checks run live against the world and can differ from the stored heat.
        boolean source = CeriseneHeat.heatSourceNear(player.level(), blockHit.getBlockPos());
        boolean water = CeriseneHeat.waterAdjacent(player.level(), blockHit.getBlockPos());
        player.sendSystemMessage(Component.literal("cerisene heat " + heat + "/" + CeriseneTuning.MAX_HEAT
                + (source ? ", heat source in range" : ", no heat source")
                + (water ? ", water adjacent" : "")));
        // The result is the heat, 0 to MAX_HEAT; failures also return 0.
        return heat;
    }
}
