/*
 * A cab controller block, one per dye colour, that faces the driver's seat, carries copied link
 * frequencies from its item into the block entity, and routes clicks. Placement first takes its
 * facing from ShiftPlacement. On the server, setPlacedBy then fills up to four frequency pairs on
 * the block entity. A click with an item goes to paint. A click without one opens the frequency
 * menu when sneaking, or otherwise takes or gives back control. Removal is handed to IBE.onRemove.
 */
package com.rallarel.loconautics.content.analogcontroller;

import com.rallarel.loconautics.common.DyedBlock;
import com.rallarel.loconautics.common.ShiftPlacement;
import com.rallarel.loconautics.content.frequency.FrequencyBindUtil;
import com.simibubi.create.foundation.block.IBE;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The cab controller, one block per dye colour. FACING points from the controller toward the
 * driver's seat, so the train's front is the opposite way. A plain right click takes (or gives
 * back) control; a sneaking right click with empty hands opens the frequency interface.
 */
public class AnalogControllerBlock extends HorizontalDirectionalBlock
        implements IBE<AnalogControllerBlockEntity>, DyedBlock {

    /**
     * Fixed for the life of this block instance; getColor and the codec both hand it out.
     */
    private final DyeColor color;

    public AnalogControllerBlock(BlockBehaviour.Properties properties, DyeColor color) {
        super(properties);
        this.color = color;
        // North is only the registered default; getStateForPlacement always sets a real facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public DyeColor getColor() {
        return color;
    }

    @Override
    public BlockState paintedState(BlockState state, DyeColor dyed) {
        // Swaps to the controller block of the new colour but copies FACING across, so a repaint
        // never turns the block. A red controller facing east, painted blue, becomes the blue
        // controller facing east.
        return AnalogControllerBlocks.CONTROLLERS.get(dyed).get().defaultBlockState()
                .setValue(FACING, state.getValue(FACING));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The colour is a constructor argument, not a state property, so the codec captures it.
        return simpleCodec(properties -> new AnalogControllerBlock(properties, color));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The horizontal facing comes from ShiftPlacement.facing for this placement context; no
        // other state is set here.
        return defaultBlockState().setValue(FACING, ShiftPlacement.facing(context));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // A stack that was bound by frequency copying restores its pairs, each one on its own.
        if (level.isClientSide || !FrequencyBindUtil.isBound(stack)
                || !(level.getBlockEntity(pos) instanceof AnalogControllerBlockEntity be))
            return;
        // Each key is read on its own, and a missing pair comes back null and is skipped, so a
        // stack holding only "Left" sets only the left pair. Every setter also drops the matching
        // transmitters, and the next tick rebuilds them.
        RegistryAccess reg = level.registryAccess();
        ItemStack[] speed = FrequencyBindUtil.read(stack, reg, "Speed");
        if (speed != null) be.setFrequency(speed[0], speed[1]);
        ItemStack[] direction = FrequencyBindUtil.read(stack, reg, "Direction");
        if (direction != null) be.setBackwardFrequency(direction[0], direction[1]);
        ItemStack[] left = FrequencyBindUtil.read(stack, reg, "Left");
        if (left != null) be.setLeftFrequency(left[0], left[1]);
        ItemStack[] right = FrequencyBindUtil.read(stack, reg, "Right");
        if (right != null) be.setRightFrequency(right[0], right[1]);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Every click with an item in hand goes to DyedBlock's paint, and whatever it returns is
        // the result of the click.
        return paint(stack, state, level, pos, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The client only reports success; the server below does the real work.
        if (level.isClientSide)
            return InteractionResult.SUCCESS;
        // PASS when the position has no controller block entity, for example while it is being
        // replaced.
        if (!(level.getBlockEntity(pos) instanceof AnalogControllerBlockEntity controller))
            return InteractionResult.PASS;
        if (player.isShiftKeyDown()) {
            // The interface needs both hands free, like the other frequency blocks.
            if (!player.getOffhandItem().isEmpty())
                return InteractionResult.PASS;
            // sendToMenu writes the position and then the full tag, which the client menu reads
            // back to build its own copy.
            player.openMenu(controller, controller::sendToMenu);
        } else {
            // A plain click makes this player the driver, or releases them when they already
            // drive.
            controller.toggleUser(player);
        }
        // Either action consumes the click on the server.
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The movedByPiston flag is not passed on; removal is left entirely to IBE.onRemove.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<AnalogControllerBlockEntity> getBlockEntityClass() {
        return AnalogControllerBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends AnalogControllerBlockEntity> getBlockEntityType() {
        return AnalogControllerBlocks.CONTROLLER_BE.get();
    }
}
