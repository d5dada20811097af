/*
 * The tank block stores only an axis and a window flag in its state. It hands every change of
 * multiblock shape to TankMultiblock: a new placement schedules a one-tick reform, removal reports
 * the position, and the wrench toggles windows, with each of these running on the server only.
 * Fluid, light and comparator data are read from IndustrialTankBlockEntity, and the fluid and
 * comparator paths resolve the controller through getControllerBE before using it. In creative
 * mode, item use first tries to move fluid from the held item into the tank and only then from the
 * tank into the item.
 */
package com.rallarel.loconautics.content.industrial;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.fluids.tank.FluidTankBlock;
import com.simibubi.create.content.fluids.transfer.GenericItemEmptying;
import com.simibubi.create.content.fluids.transfer.GenericItemFilling;
import com.simibubi.create.foundation.advancement.AdvancementBehaviour;
import com.simibubi.create.foundation.block.IBE;
import com.simibubi.create.foundation.blockEntity.ComparatorUtil;
import com.simibubi.create.foundation.fluid.FluidHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * The industrial fluid tank.
 *
 * <p>An axis-oriented block with a {@code WINDOW} toggle. A fresh placement schedules a tick
 * that reforms the multiblock through {@link TankMultiblock}; removal notifies it as well, and
 * the wrench toggles the windows of the whole tank. Creative players can fill or empty fluid
 * items directly against the tank, and comparators read the controller's fill level.
 */
public class IndustrialTankBlock extends Block implements IWrenchable, IBE<IndustrialTankBlockEntity> {

    /**
     * Axis the tank runs along; placement copies it from an adjoining tank so that neighbouring
     * tanks stay aligned.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;
    /**
     * Shown by default; TankMultiblock flips it across the whole tank when the block is wrenched.
     */
    public static final BooleanProperty WINDOW = BooleanProperty.create("window");

    public IndustrialTankBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // New tanks start vertical with windows shown, and getStateForPlacement replaces these
        // values where it needs to.
        registerDefaultState(defaultBlockState().setValue(AXIS, Direction.Axis.Y)
            .setValue(WINDOW, true));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be added here, or the setValue calls in the constructor would throw
        // because the state lacks them.
        builder.add(AXIS, WINDOW);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // The position one step back through the clicked face is the block that was clicked on,
        // not the spot being filled.
        final Direction face = context.getClickedFace();
        final BlockState state = context.getLevel()
            .getBlockState(context.getClickedPos()
                .relative(face.getOpposite()));
        final BlockState defaultState = defaultBlockState();
        // Against a tank, both axis and window are copied, so clicking a Z-axis tank with windows
        // off places Z with windows off; against anything else, the axis follows the face, so
        // clicking the top of stone gives Y with windows on.
        return state.is(this)
            ? defaultState.setValue(AXIS, state.getValue(AXIS))
                .setValue(WINDOW, state.getValue(WINDOW))
            : defaultState.setValue(AXIS, face.getAxis());
    }

    @Override
    public void setPlacedBy(final Level worldIn, final BlockPos pos, final BlockState state,
        final LivingEntity placer, final ItemStack stack) {
        super.setPlacedBy(worldIn, pos, state, placer, stack);
        // Lets Create's advancement behaviour record who placed the tank.
        AdvancementBehaviour.setPlacedBy(worldIn, pos, placer);
    }

    @Override
    public void onPlace(final BlockState state, final Level worldIn, final BlockPos pos,
        final BlockState oldState, final boolean isMoving) {
        // A freshly placed tank reforms its multiblock on the next server tick.
        if (!oldState.is(this) && !worldIn.isClientSide) {
            // The oldState check means a change of window or axis on an existing tank does not
            // schedule another reform.
            worldIn.scheduleTick(pos, this, 1);
        }
    }

    @Override
    public void tick(final BlockState state, final ServerLevel worldIn, final BlockPos pos,
        final RandomSource rand) {
        // Skips the reform if the block at pos is no longer a tank when the tick runs.
        if (!state.is(this)) {
            return;
        }
        TankMultiblock.reform(worldIn, pos);
    }

    @Override
    public void onRemove(final BlockState state, final Level worldIn, final BlockPos pos,
        final BlockState newState, final boolean isMoving) {
        // A change to another state of this same block is not a removal, so the multiblock and the
        // block entity are left untouched.
        if (state.is(newState.getBlock())) {
            return;
        }
        if (!worldIn.isClientSide) {
            // Multiblock bookkeeping runs on the server only, while IBE.onRemove below runs on
            // both sides.
            TankMultiblock.onRemoved(worldIn, pos);
        }
        IBE.onRemove(state, worldIn, pos, newState);
    }

    @Override
    public InteractionResult onWrenched(final BlockState state, final UseOnContext context) {
        final Level world = context.getLevel();
        if (!world.isClientSide) {
            TankMultiblock.toggleWindows(world, context.getClickedPos());
        }
        // Returns SUCCESS on both sides, though only the server actually toggles the windows.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected ItemInteractionResult useItemOn(final ItemStack heldItem, final BlockState state,
        final Level worldIn, final BlockPos pos, final Player player, final InteractionHand handIn,
        final BlockHitResult hit) {
        // Empty hands and non-creative players fall through to the default interaction.
        if (heldItem.isEmpty() || !player.isCreative()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        final IndustrialTankBlockEntity be = getBlockEntity(worldIn, pos);
        if (be == null) {
            return ItemInteractionResult.FAIL;
        }
        // Fluid data lives on the controller; a tank that has no controller defers to the default
        // interaction.
        final IndustrialTankBlockEntity controller = be.getControllerBE();
        if (controller == null) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Snapshot taken before any transfer, so the fill sound can name the fluid taken out even
        // when that drains the tank completely.
        final FluidStack copy = controller.getFluid()
            .copy();
        // Try emptying first; only fill if the empty branch missed.
        boolean wasEmptied = FluidHelper.tryEmptyItemIntoBE(worldIn, player, handIn, heldItem, be);
        // Both transfers act on the clicked block entity, not on the controller, and at most one
        // of them can run.
        boolean wasFilled = !wasEmptied && FluidHelper.tryFillItemFromBE(worldIn, player, handIn, heldItem, be);

        if (!wasEmptied && !wasFilled) {
            // Nothing moved, but an item that could hold fluid still reports SUCCESS, which
            // consumes the click.
            return GenericItemEmptying.canItemBeEmptied(worldIn, heldItem)
                || GenericItemFilling.canItemBeFilled(worldIn, heldItem)
                    ? ItemInteractionResult.SUCCESS
                    : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        if (!worldIn.isClientSide) {
            // After emptying an item, the controller now holds that fluid, so its current contents
            // pick the empty sound.
            final FluidStack fluidStack = wasEmptied ? controller.getFluid() : copy;
            final SoundEvent soundevent = wasEmptied ? FluidHelper.getEmptySound(fluidStack)
                : FluidHelper.getFillSound(fluidStack);
            if (soundevent != null) {
                worldIn.playSound(null, pos, soundevent, SoundSource.BLOCKS, 0.5F, 1.0F);
            }
            // Pushes the new contents to clients at once and marks the controller for saving.
            controller.sendDataNow();
            controller.setChanged();
        }
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    public int getLightEmission(final BlockState state, final BlockGetter world, final BlockPos pos) {
        final BlockEntity be = world.getBlockEntity(pos);
        if (be instanceof IndustrialTankBlockEntity tank) {
            // Light level comes from the tank's block entity; the method returns 0 when there is
            // none.
            return tank.getLuminosity();
        }
        return 0;
    }

    @Override
    public boolean hasAnalogOutputSignal(final BlockState state) {
        return true;
    }

    @Override
    public int getAnalogOutputSignal(final BlockState blockState, final Level worldIn, final BlockPos pos) {
        // The controller's fill fraction is turned into a redstone level by ComparatorUtil; a
        // missing block entity or controller gives 0.
        return getBlockEntityOptional(worldIn, pos).map(IndustrialTankBlockEntity::getControllerBE)
            .map(controllerBE -> ComparatorUtil.fractionToRedstoneLevel(controllerBE.fillState()))
            .orElse(0);
    }

    @Override
    public SoundType getSoundType(final BlockState state, final LevelReader world, final BlockPos pos,
        final @Nullable Entity entity) {
        // An entity carrying the persistent tag SilenceTankSound hears Create's silenced metal
        // sound instead of the usual one.
        if (entity != null && entity.getPersistentData()
            .contains("SilenceTankSound")) {
            return FluidTankBlock.SILENCED_METAL;
        }
        return super.getSoundType(state, world, pos, entity);
    }

    public BlockState rotate(final BlockState state, final Rotation rot) {
        // Quarter turns swap X and Z, so an X-axis tank turned clockwise becomes Z; Y and half
        // turns stay unchanged.
        if (rot == Rotation.CLOCKWISE_90 || rot == Rotation.COUNTERCLOCKWISE_90) {
            return switch (state.getValue(AXIS)) {
                case X -> state.setValue(AXIS, Direction.Axis.Z);
                case Z -> state.setValue(AXIS, Direction.Axis.X);
                default -> state;
            };
        }
        return state;
    }

    @Override
    public Class<IndustrialTankBlockEntity> getBlockEntityClass() {
        return IndustrialTankBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends IndustrialTankBlockEntity> getBlockEntityType() {
        // Ties IBE block-entity lookups to the tank type registered in IndustrialBlocks.
        return IndustrialBlocks.TANK_BE.get();
    }
}
