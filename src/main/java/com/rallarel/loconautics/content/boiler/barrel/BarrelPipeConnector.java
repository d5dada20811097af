package com.rallarel.loconautics.content.boiler.barrel;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.boiler.BoilerTags;
import com.simibubi.create.content.fluids.pipes.EncasedPipeBlock;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.content.fluids.pipes.IAxisPipe;
import com.simibubi.create.content.fluids.pump.PumpBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * Keeps a {@link BarrelConnectorBlock} between a side of a
 * {@code #loconautics:boiler_body} block and a fluid pipe two blocks away from
 * it.
 * </p>
 */
@EventBusSubscriber(modid = "loconautics")
public final class BarrelPipeConnector {

    /**
     * Barrel to pipe gap: the barrel, then exactly one connector, then the pipe.
     */
    public static final int PIPE_GAP = 2;

    /**
     * Holds only static helpers and event handlers, so it is never instantiated.
     */
    private BarrelPipeConnector() {
    }

    /**
     * True only for a connector facing away from the barrel with a fitting pipe beyond it. For a
     * barrel at (0,64,0) and face EAST, the connector is checked at (1,64,0) and the pipe at
     * (2,64,0).
     */
    public static boolean hasConnector(BlockGetter level, BlockPos barrelPos, Direction face) {
        BlockState gap = level.getBlockState(barrelPos.relative(face));
        return gap.getBlock() instanceof BarrelConnectorBlock
                && gap.getValue(BarrelConnectorBlock.FACING) == face
                && pipeFitsFace(level.getBlockState(barrelPos.relative(face, PIPE_GAP)), face);
    }

    /**
     * The axis a body block is oriented along, or null when it does not orient.
     */
    @Nullable
    public static Direction.Axis bodyAxis(BlockState state) {
        // Barrel blocks count as bodies even without the tag, because this check runs before the
        // tag test.
        if (state.getBlock() instanceof BoilerBarrelBlock) {
            return state.getValue(BoilerBarrelBlock.FACING).getAxis();
        }
        if (!state.is(BoilerTags.BOILER_BODY)) {
            return null;
        }
        if (state.hasProperty(BlockStateProperties.FACING)) {
            return state.getValue(BlockStateProperties.FACING).getAxis();
        }
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis();
        }
        // This is the last fallback: any property named "axis" holding an axis value is used.
        for (Property<?> property : state.getProperties()) {
            if (property.getName().equals("axis") && state.getValue(property) instanceof Direction.Axis axis) {
                return axis;
            }
        }
        return null;
    }

    public static boolean isFluidPipe(Block block) {
        return block instanceof FluidPipeBlock
                || block instanceof EncasedPipeBlock
                || block instanceof PumpBlock
                || block instanceof IAxisPipe;
    }

    /**
     * A pump fits only when its facing axis matches the face. Any other fluid pipe
     * fits any side.
     */
    public static boolean pipeFitsFace(BlockState pipe, Direction face) {
        if (!isFluidPipe(pipe.getBlock())) {
            return false;
        }
        // Only the axis is compared, so callers may pass the face or its opposite.
        return !(pipe.getBlock() instanceof PumpBlock)
                || pipe.getValue(PumpBlock.FACING).getAxis() == face.getAxis();
    }

    /**
     * Places the connector between the barrel and the pipe when it is missing.
     * Returns whether a connector is there afterwards.
     */
    public static boolean ensureConnector(Level level, BlockPos barrelPos, Direction face) {
        // An existing valid connector is left alone, so repeated calls place nothing new.
        if (hasConnector(level, barrelPos, face)) {
            return true;
        }
        if (!pipeFitsFace(level.getBlockState(barrelPos.relative(face, PIPE_GAP)), face)) {
            return false;
        }
        BlockPos connectorPos = barrelPos.relative(face);
        if (!slotFreeForConnector(level, connectorPos)) {
            return false;
        }
        placeConnector(level, connectorPos, face);
        return true;
    }

    private static boolean slotFreeForConnector(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // A pipe in the slot counts as free. Placing the connector breaks that pipe.
        return state.canBeReplaced() || isFluidPipe(state.getBlock());
    }

    /**
     * Logs a diagnostic line about connector placement.
     */
    private static void trace(Level level, String what, @Nullable Player player, BlockPos pos, @Nullable Direction face) {
        LoconauticsConstants.LOGGER.info("[issue270] {} side={} sneak={} pos={} face={}",
                what,
                level.isClientSide() ? "client" : "server",
                player != null && player.isShiftKeyDown(),
                pos,
                face);
    }

    private static void placeConnector(Level level, BlockPos pos, Direction toPipe) {
        trace(level, "connector placed facing " + toPipe, null, pos, toPipe);
        // Whatever occupies the slot and cannot simply be replaced is broken, with drops.
        if (!level.getBlockState(pos).canBeReplaced()) {
            // This includes a pipe sitting in the slot, which is not replaceable.
            level.destroyBlock(pos, true);
        }
        BarrelConnectorBlock.place(level, pos, toPipe);
    }

    /**
     * A fluid pipe used on a barrel side, with both slots in front of it free, is
     * placed two blocks out instead, and the server adds the connector in between.
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();
        // Only fluid pipe block items are redirected. Any other item keeps the normal click.
        if (player == null || !(stack.getItem() instanceof BlockItem item) || !isFluidPipe(item.getBlock())) {
            return;
        }
        Level level = event.getLevel();
        BlockPos barrelPos = event.getPos();
        Direction face = event.getFace();
        // Clicks on a barrel's own axis ends are not redirected.
        if (face == null || !barrelSide(level, barrelPos, face)) {
            trace(level, "click skipped, not a barrel side", player, barrelPos, face);
            return;
        }
        BlockPos pipePos = barrelPos.relative(face, PIPE_GAP);
        BlockPos connectorPos = barrelPos.relative(face);
        // The pipe target must be replaceable, while the connector slot may still hold a pipe,
        // which is broken later.
        if (!level.getBlockState(pipePos).canBeReplaced() || !slotFreeForConnector(level, connectorPos)) {
            // Slots are taken, so the click goes through the normal flow.
            trace(level, "click skipped, slots " + level.getBlockState(pipePos) + " and " + level.getBlockState(connectorPos), player, barrelPos, face);
            return;
        }
        trace(level, "click handled", player, barrelPos, face);
        // This runs on both client and server, so both sides cancel the click and report success
        // the same way.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide()));
        // The hit targets pipePos itself, which was checked replaceable above, so the pipe lands
        // two blocks out.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pipePos), face.getOpposite(), pipePos, false);
        item.place(new BlockPlaceContext(player, event.getHand(), stack, hit));
        if (!level.isClientSide()) {
            // The connector is only placed on the server.
            ensureConnector(level, barrelPos, face);
        }
    }

    @SubscribeEvent
    public static void onPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof Level level) || level.isClientSide()) {
            return;
        }
        BlockPos pos = event.getPos();
        BlockState placed = event.getPlacedBlock();
        if (isFluidPipe(placed.getBlock())) {
            trace(level, "pipe placed " + placed.getBlock(),
                    event.getEntity() instanceof Player p ? p : null, pos, null);
        }
        // A new body block gets a connector on each of the four sides off its axis where a fitting
        // pipe already waits.
        Direction.Axis axis = bodyAxis(placed);
        if (axis != null) {
            for (Direction face : Direction.values()) {
                if (face.getAxis() == axis) {
                    continue;
                }
                ensureConnector(level, pos, face);
            }
            return;
        }
        if (!isFluidPipe(placed.getBlock())) {
            return;
        }
        // The directions are tried in Direction.values() order, and the first match wins, so at
        // most one connector is placed per pipe.
        for (Direction toBarrel : Direction.values()) {
            // Barrel two blocks away with a free slot between: fill that slot.
            if (barrelSide(level, pos.relative(toBarrel, PIPE_GAP), toBarrel) && pipeFitsFace(placed, toBarrel)
                    && slotFreeForConnector(level, pos.relative(toBarrel))) {
                // toBarrel.getOpposite() points from the connector back toward the placed pipe.
                placeConnector(level, pos.relative(toBarrel), toBarrel.getOpposite());
                return;
            }
            // Pipe placed right against the barrel with another pipe behind it:
            // the placed pipe becomes the connector.
            if (barrelSide(level, pos.relative(toBarrel), toBarrel) && pipeFitsFace(placed, toBarrel)
                    && isFluidPipe(level.getBlockState(pos.relative(toBarrel.getOpposite())).getBlock())) {
                // The just-placed pipe is broken with drops and replaced by a connector facing
                // away from the barrel.
                placeConnector(level, pos, toBarrel.getOpposite());
                return;
            }
        }
    }

    /**
     * True on every side that leaves the barrel's own axis.
     */
    private static boolean barrelSide(Level level, BlockPos barrelPos, Direction toBarrel) {
        // Only the axis is compared, so the direction may point toward or away from the barrel.
        Direction.Axis axis = bodyAxis(level.getBlockState(barrelPos));
        return axis != null && toBarrel.getAxis() != axis;
    }
}
