/*
 * While the player holds a Create wrench and aims at a firebox or boiler barrel, outlines the seam
 * at each end that has a partner. It also shows a hover tip saying whether wrenching the aimed
 * seam would sever it or rejoin it. tick returns early when the player is sneaking, a screen is
 * open, or the target is not a boiler block. Firebox ends come from FireboxSeams; barrel ends come
 * from the barrel's own partner check. Outline keys depend only on the end and the edge index, so
 * repeated calls update the same outliner lines instead of adding new ones.
 */
package com.rallarel.loconautics.client;

import com.rallarel.loconautics.content.boiler.BoilerAttach;
import com.rallarel.loconautics.content.boiler.BoilerShapes;
import com.rallarel.loconautics.content.boiler.barrel.BoilerBarrelBlock;
import com.rallarel.loconautics.content.boiler.firebox.FireboxBlock;
import com.rallarel.loconautics.content.boiler.firebox.FireboxSeams;
import com.simibubi.create.AllItems;
import com.simibubi.create.CreateClient;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class BoilerSeamPreview {

    private BoilerSeamPreview() {
    }

    /**
     * The aimed seam is drawn in this colour at ACTIVE_WIDTH; every other seam uses PASSIVE_COLOR
     * at the thinner PASSIVE_WIDTH.
     */
    private static final int ACTIVE_COLOR = 0xF4C25B;

    private static final int PASSIVE_COLOR = 0x8C8C8C;

    private static final float ACTIVE_WIDTH = 1 / 16f;

    private static final float PASSIVE_WIDTH = 1 / 32f;

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null
            || player.isShiftKeyDown()
            || mc.screen != null)
            return;

        if (!(mc.hitResult instanceof BlockHitResult hit))
            return;

        if (!AllItems.WRENCH.isIn(player.getMainHandItem()))
            return;

        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        boolean firebox = state.getBlock() instanceof FireboxBlock;
        if (!firebox && !(state.getBlock() instanceof BoilerBarrelBlock))
            return;

        Direction.Axis axis = lengthAxis(state, firebox);
        // No preview is shown when the hit face is an end face along the length axis. For
        // fireboxes, a top or bottom face is also excluded.
        if (hit.getDirection()
            .getAxis() == axis
            || firebox && hit.getDirection()
            .getAxis()
            .isVertical())
            return;

        List<Direction> ends = firebox ? FireboxSeams.partners(level, pos, state) : barrelEnds(level, pos, state);
        if (ends.isEmpty())
            return;

        Direction aimed = firebox ? FireboxSeams.aimedEnd(state, pos, hit.getLocation())
            : nearerEnd(axis, pos, hit.getLocation());
        // Raised blocks sit half a block up, so the ring origin is lifted by 0.5 to match.
        double lift = state.getValue(BoilerAttach.RAISED) ? 0.5 : 0.0;

        for (Direction end : ends)
            drawRing(pos, axis, firebox, end, lift, end == aimed);

        // The tip appears only for an aimed end that actually has a partner; a firebox aim can
        // also come back null.
        if (aimed == null || !ends.contains(aimed))
            return;

        // The joined state picks the wording: a joined seam offers "sever", an open one offers
        // "rejoin".
        boolean joined = firebox ? FireboxSeams.isJoined(level, pos, state, aimed)
            : BoilerBarrelBlock.joinsToward(state, aimed);
        List<MutableComponent> tip = new ArrayList<>(2);
        tip.add(Component.translatable("loconautics.boiler_seam.title"));
        tip.add(Component.translatable(joined ? "loconautics.boiler_seam.sever"
            : "loconautics.boiler_seam.rejoin"));
        CreateClient.VALUE_SETTINGS_HANDLER.showHoverTip(tip);
    }

    private static Direction.Axis lengthAxis(BlockState state, boolean firebox) {
        return firebox ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
            .getAxis()
            : state.getValue(BoilerBarrelBlock.FACING)
            .getAxis();
    }

    /**
     * Checks both directions along the barrel's facing axis and keeps each one where hasPartner
     * reports a neighbour, so the list holds zero, one or two ends.
     */
    private static List<Direction> barrelEnds(ClientLevel level, BlockPos pos, BlockState state) {
        List<Direction> ends = new ArrayList<>(2);
        BoilerBarrelBlock barrel = (BoilerBarrelBlock) state.getBlock();
        Direction.Axis axis = state.getValue(BoilerBarrelBlock.FACING)
            .getAxis();
        for (Direction.AxisDirection sign : Direction.AxisDirection.values()) {
            Direction end = Direction.fromAxisAndDirection(axis, sign);
            if (barrel.hasPartner(level, pos, end))
                ends.add(end);
        }
        return ends;
    }

    /**
     * Picks the end on the same side of the block centre as the hit, measured along the axis; a
     * hit exactly at the centre counts as the positive end. For example, on axis X a hit at pos.x
     * + 0.3 gives rel.x = -0.2, so the negative (west) end is chosen.
     */
    private static Direction nearerEnd(Direction.Axis axis, BlockPos pos, Vec3 click) {
        Vec3 rel = click.subtract(Vec3.atCenterOf(pos));
        Direction positive = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);
        return axis.choose(rel.x, rel.y, rel.z) >= 0 ? positive : positive.getOpposite();
    }

    private static void drawRing(BlockPos pos, Direction.Axis axis, boolean firebox, Direction end, double lift,
        boolean active) {
        // Ring points are relative to the block's lower corner; along is 1 for the positive end
        // and 0 for the negative end, which places the ring on the matching face.
        double along = end.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
        Vec3 origin = Vec3.atLowerCornerOf(pos)
            .add(0, lift, 0);
        List<Vec3> ring = BoilerShapes.seamRing(axis, firebox, along);
        Outliner outliner = Outliner.getInstance();
        for (int i = 0; i < ring.size(); i++) {
            Vec3 from = origin.add(ring.get(i));
            // The modulo wraps the last point back to the first, closing the ring.
            Vec3 to = origin.add(ring.get((i + 1) % ring.size()));
            // The key includes the end's ordinal as well as the edge index, so the rings at the
            // two ends do not overwrite each other's lines.
            outliner.showLine("loconautics:boiler_seam_" + end.ordinal() + "_" + i, from, to)
                .colored(active ? ACTIVE_COLOR : PASSIVE_COLOR)
                .lineWidth(active ? ACTIVE_WIDTH : PASSIVE_WIDTH);
        }
    }
}
