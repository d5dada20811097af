/*
 * Implements a small train bogey whose block entity stores wheel pairs, piston orientation and
 * four optional frequency bindings. Player interaction picks one branch in a fixed order. An
 * empty-handed click opens the bogey's menu. Sneaking with a wrench removes a wheel pair. A wrench
 * on a side face flips the pistons. A train wheel adds a pair. Server-side changes happen only
 * after the client has returned early, so the block entity is changed on the server alone.
 * Breaking the block in survival drops the stored wheels. Placing it copies the piston side and
 * any frequency bindings from the player's facing and the item.
 */
package com.rallarel.loconautics.content.boiler.bogey;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.frequency.FrequencyBindUtil;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.bogey.BogeySizes;
import com.simibubi.create.content.trains.bogey.BogeyStyle;
import com.simibubi.create.content.trains.track.TrackMaterial;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class BoilerBogeyBlock extends AbstractBogeyBlock<BoilerBogeyBlockEntity> {

    public BoilerBogeyBlock(Properties properties) {
        super(properties, BogeySizes.SMALL);
        registerDefaultState(defaultBlockState().setValue(WATERLOGGED, false));
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Servers get no ticker, so clientTick runs only on the client side.
        if (!level.isClientSide)
            return null;
        return (lvl, pos, st, be) -> {
            if (be instanceof BoilerBogeyBlockEntity bogey)
                bogey.clientTick();
        };
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The bogey's axis follows the horizontal direction the player faces; for example, facing
        // east gives the X axis.
        BlockState placed = defaultBlockState().setValue(AXIS, context.getHorizontalDirection().getAxis());
        return withWater(placed, context);
    }

    @Override
    public BlockState getRotatedBlockState(BlockState state, Direction targetedFace) {
        // The targeted face is ignored; every rotate just toggles between the two horizontal axes.
        return state.cycle(AXIS);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Sneaking or holding anything in either hand leaves the click to the default handling, so
        // the menu opens only with both hands empty.
        if (player.isShiftKeyDown() || !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty())
            return super.useWithoutItem(state, level, pos, player, hit);
        if (level.isClientSide)
            return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof BoilerBogeyBlockEntity bogey)
            player.openMenu(bogey, bogey::sendToMenu);
        // Returns CONSUME even when no bogey block entity is found, so the click is still used up.
        return InteractionResult.CONSUME;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Checked before the plain wrench branch, so a sneaking wrench never flips pistons.
        if (stack.is(AllItems.WRENCH.get()) && player.isShiftKeyDown()) {
            // With no wheel pairs to remove, the wrench keeps its default behaviour.
            if (!(level.getBlockEntity(pos) instanceof BoilerBogeyBlockEntity bogey) || bogey.wheelPairs() == 0)
                return super.useItemOn(stack, state, level, pos, player, hand, hit);
            if (level.isClientSide)
                return ItemInteractionResult.SUCCESS;
            // Sound and refund follow only a successful removal; creative players get no wheel
            // back.
            if (bogey.removeWheelPair()) {
                if (!player.isCreative())
                    player.getInventory().placeItemBackInInventory(new ItemStack(LoconauticsRegistries.TRAIN_WHEEL.get()));
                level.playSound(null, pos, SoundEvents.ANVIL_PLACE, SoundSource.BLOCKS, 0.5f, 0.7f);
            }
            return ItemInteractionResult.CONSUME;
        }
        // Only side faces flip the pistons. A wrench click on the top or bottom fails the
        // train-wheel test below and reaches the superclass.
        if (stack.is(AllItems.WRENCH.get()) && hit.getDirection().getAxis().isHorizontal()) {
            if (level.isClientSide)
                return ItemInteractionResult.SUCCESS;
            if (level.getBlockEntity(pos) instanceof BoilerBogeyBlockEntity bogey) {
                bogey.flipPistons();
                level.playSound(null, pos, SoundEvents.ANVIL_PLACE, SoundSource.BLOCKS, 0.4f, 0.8f);
            }
            return ItemInteractionResult.CONSUME;
        }
        if (!stack.is(LoconauticsRegistries.TRAIN_WHEEL.get()))
            return super.useItemOn(stack, state, level, pos, player, hand, hit);
        if (level.isClientSide)
            return ItemInteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof BoilerBogeyBlockEntity bogey) {
            // A full bogey keeps the wheel and shows the wheels_full message above the hotbar, but
            // the click is still consumed.
            if (!bogey.addWheelPair()) {
                player.displayClientMessage(Component.translatable("loconautics.boiler_bogey.wheels_full"), true);
                return ItemInteractionResult.CONSUME;
            }
            if (!player.isCreative())
                stack.shrink(1);
            level.playSound(null, pos, SoundEvents.ANVIL_PLACE, SoundSource.BLOCKS, 0.5f, 1.3f);
            return ItemInteractionResult.CONSUME;
        }
        // Reached only on the server when the position holds no bogey block entity.
        return ItemInteractionResult.FAIL;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide && !player.isCreative()
            && level.getBlockEntity(pos) instanceof BoilerBogeyBlockEntity bogey) {
            // All stored pairs drop as one stack at the block centre; for example, 3 pairs drop 3
            // train wheels. Creative breaking drops nothing.
            int extra = bogey.wheelPairs();
            if (extra > 0)
                Containers.dropItemStack(level, pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5,
                    new ItemStack(LoconauticsRegistries.TRAIN_WHEEL.get(), extra));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide)
            return;
        if (!(level.getBlockEntity(pos) instanceof BoilerBogeyBlockEntity bogey))
            return;
        // Pistons go to the rear when the placer faces a negative axis direction: facing north
        // (negative Z) sets rear, facing south does not.
        if (placer != null)
            bogey.setPistonsRear(placer.getDirection().getAxisDirection() == Direction.AxisDirection.NEGATIVE);
        // Unbound items stop here, leaving all four frequencies unset.
        if (!FrequencyBindUtil.isBound(stack))
            return;
        RegistryAccess registries = level.registryAccess();
        // Each channel is read separately; a non-null result holds the two stacks that make up
        // that frequency. A missing channel is skipped without touching the others.
        ItemStack[] speed = FrequencyBindUtil.read(stack, registries, "Speed");
        if (speed != null)
            bogey.setSpeedFrequency(speed[0], speed[1]);
        ItemStack[] direction = FrequencyBindUtil.read(stack, registries, "Direction");
        if (direction != null)
            bogey.setDirectionFrequency(direction[0], direction[1]);
        ItemStack[] left = FrequencyBindUtil.read(stack, registries, "Left");
        if (left != null)
            bogey.setLeftFrequency(left[0], left[1]);
        ItemStack[] right = FrequencyBindUtil.read(stack, registries, "Right");
        if (right != null)
            bogey.setRightFrequency(right[0], right[1]);
    }

    @Override
    public TrackMaterial.TrackType getTrackType(BogeyStyle style) {
        return TrackMaterial.TrackType.STANDARD;
    }

    @Override
    public double getWheelPointSpacing() {
        return 2.0;
    }

    @Override
    public double getWheelRadius() {
        return 0.875;
    }

    @Override
    public Vec3 getConnectorAnchorOffset() {
        return new Vec3(0, 0.21875, 1);
    }

    @Override
    public BogeyStyle getDefaultStyle() {
        return BoilerBogeyStyles.BOILER;
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level,
            BlockPos pos, Player player) {
        // Picking the block yields the dedicated boiler bogey item rather than an item derived
        // from this block.
        return new ItemStack(BoilerBlocks.BOILER_BOGEY_ITEM.get());
    }

    @Override
    public Class<BoilerBogeyBlockEntity> getBlockEntityClass() {
        return BoilerBogeyBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends BoilerBogeyBlockEntity> getBlockEntityType() {
        return BoilerBlocks.BOILER_BOGEY_BE.get();
    }

}
