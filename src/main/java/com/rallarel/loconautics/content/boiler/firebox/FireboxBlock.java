/*
 * Runs a horizontally facing firebox whose placed copies merge into groups led by one controller
 * position; EXTENSION members get no ticker and no door or fuel handling of their own. Placement,
 * wrenching and removal go through FireboxGroups to adopt members, absorb an adjacent group, move
 * controller data and pick or re-seat a controller when one leaves. Per-side SEVERED flags cut the
 * seam between touching fireboxes; they turn with the block and clear once the neighbour is no
 * longer a firebox. Rendering reads the group's render anchor for connected textures and takes the
 * controller's first fuel item as a copycat material. Outline and collision shapes come from
 * BoilerShapes and are lifted when RAISED is set.
 */
package com.rallarel.loconautics.content.boiler.firebox;

import com.rallarel.loconautics.client.connected.ConnectedBlock;
import com.rallarel.loconautics.client.connected.ConnectionBounds;
import com.rallarel.loconautics.client.copycat.CopycatMaterialSource;
import com.rallarel.loconautics.client.copycat.CopycatQuads;
import com.rallarel.loconautics.common.ignition.Igniters;
import com.rallarel.loconautics.content.boiler.BoilerAttach;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.BoilerLinePlacement;
import com.rallarel.loconautics.content.boiler.BoilerShapes;
import com.rallarel.loconautics.content.boiler.BoilerTags;
import com.rallarel.loconautics.content.boiler.barrel.BoilerBarrelBlock;
import com.rallarel.loconautics.foundation.pick.OversizeShape;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;
import dev.ryanhcode.sable.api.block.BlockSubLevelCollisionShape;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.createmod.catnip.placement.IPlacementHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class FireboxBlock extends BaseEntityBlock
        implements BlockSubLevelAssemblyListener, IWrenchable, ConnectedBlock, CopycatMaterialSource,
        BlockSubLevelCollisionShape, OversizeShape {

    /**
     * True on a non-controller member of a group: it gets no ticker, passes bare-hand and most
     * item use, and reports no open face.
     */
    public static final BooleanProperty EXTENSION = BooleanProperty.create("extension");

    /**
     * One flag per horizontal side; when set, seamJoined treats the seam toward that side as cut,
     * even if the firebox next to it would otherwise join.
     */
    public static final BooleanProperty SEVERED_NORTH = BooleanProperty.create("severed_north");
    public static final BooleanProperty SEVERED_SOUTH = BooleanProperty.create("severed_south");
    public static final BooleanProperty SEVERED_EAST = BooleanProperty.create("severed_east");
    public static final BooleanProperty SEVERED_WEST = BooleanProperty.create("severed_west");

    /**
     * UP and DOWN throw, so callers must check for a horizontal axis first, as updateShape and
     * seamJoined do.
     */
    public static BooleanProperty severedFor(Direction side) {
        return switch (side) {
            case NORTH -> SEVERED_NORTH;
            case SOUTH -> SEVERED_SOUTH;
            case EAST  -> SEVERED_EAST;
            case WEST  -> SEVERED_WEST;
            default -> throw new IllegalArgumentException("a firebox seam is never " + side);
        };
    }

    public FireboxBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is an unlit, north-facing controller with no cut seams and not raised.
        registerDefaultState(this.stateDefinition.any()
                .setValue(BlockStateProperties.LIT, false)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(EXTENSION, false)
                .setValue(SEVERED_NORTH, false)
                .setValue(SEVERED_SOUTH, false)
                .setValue(SEVERED_EAST, false)
                .setValue(SEVERED_WEST, false)
                .setValue(BoilerAttach.RAISED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(FireboxBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Each property given a value in the constructor must be registered here, or setValue on
        // it throws.
        builder.add(BlockStateProperties.LIT, BlockStateProperties.HORIZONTAL_FACING, EXTENSION,
                BoilerAttach.RAISED, SEVERED_NORTH, SEVERED_SOUTH, SEVERED_EAST, SEVERED_WEST);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing points back toward the placer. EXTENSION is predicted true only when a
        // neighbouring group's controller would absorb this spot, and RAISED is set by sneaking
        // during placement.
        return defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite())
                .setValue(EXTENSION, absorbingController(context.getLevel(), context.getClickedPos()) != null)
                .setValue(BoilerAttach.RAISED, context.isSecondaryUseActive());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        BlockState turned = state.setValue(BlockStateProperties.HORIZONTAL_FACING,
                rotation.rotate(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
        // Each flag is written to the rotated side: under CLOCKWISE_90 the NORTH value lands on
        // EAST and the WEST value on NORTH, so a cut seam stays against the same neighbour.
        for (Direction side : Direction.Plane.HORIZONTAL)
            turned = turned.setValue(severedFor(rotation.rotate(side)), state.getValue(severedFor(side)));
        return turned;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // A cut only has meaning between two fireboxes; once the neighbour on that side is no
        // longer tagged BOILER_FIREBOX the flag clears, so a firebox placed there later joins
        // again.
        if (direction.getAxis().isHorizontal()
                && state.getValue(severedFor(direction))
                && !neighborState.is(BoilerTags.BOILER_FIREBOX))
            return state.setValue(severedFor(direction), false);
        return state;
    }

    @Override
    public boolean seamJoined(BlockGetter level, BlockPos from, BlockPos to) {
        // fromDelta returns null when the two positions are not face-adjacent; such pairs and
        // vertical pairs count as joined. A horizontal pair is cut if either block has its flag
        // set toward the other, for example here's EAST or there's WEST when to lies east of from.
        Direction side = Direction.fromDelta(to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ());
        if (side == null || !side.getAxis().isHorizontal()) return true;
        BlockState here = level.getBlockState(from);
        BlockState there = level.getBlockState(to);
        boolean cutHere = here.getBlock() instanceof FireboxBlock && here.getValue(severedFor(side));
        boolean cutThere = there.getBlock() instanceof FireboxBlock
                && there.getValue(severedFor(side.getOpposite()));
        return !cutHere && !cutThere;
    }

    @Override
    public boolean backOpen(BlockGetter level, BlockState state, BlockPos pos) {
        // True only when the block directly behind (opposite the facing) is a boiler barrel that
        // joins toward this firebox's facing.
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        BlockState behind = level.getBlockState(pos.relative(facing.getOpposite()));
        return behind.getBlock() instanceof BoilerBarrelBlock && BoilerBarrelBlock.joinsToward(behind, facing);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The facing is turned by the rotation the mirror implies for it, and rotate carries the
        // severed flags along.
        return state.rotate(mirror.getRotation(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
    }

    /**
     * Checks the four horizontal neighbours in plane order and returns the first controller, other
     * than this position, that canAbsorb accepts for this single block; null means the block must
     * lead its own group.
     */
    @Nullable
    private static BlockPos absorbingController(BlockGetter level, BlockPos pos) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos controller = FireboxGroups.controllerOf(level, pos.relative(dir));
            if (controller != null && !controller.equals(pos)
                    && FireboxGroups.canAbsorb(level, controller, List.of(pos)))
                return controller;
        }
        return null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Group bookkeeping runs only on the server; the client keeps the state chosen in
        // getStateForPlacement.
        if (level.isClientSide) return;

        // Re-checked now that the block exists. If a neighbouring group takes it, that group
        // adopts it, then tries to absorb one more adjacent group, and its door is freed.
        BlockPos controller = absorbingController(level, pos);
        if (controller != null) {
            FireboxGroups.adopt(level, controller, List.of(pos));
            absorbNeighbors(level, controller);
            FireboxGroups.freeDoor(level, controller);
            return;
        }

        // No group took the block, so an EXTENSION predicted at placement is turned back into a
        // controller before it gathers neighbours of its own.
        if (state.getValue(EXTENSION))
            level.setBlock(pos, state.setValue(EXTENSION, false), Block.UPDATE_ALL);
        absorbNeighbors(level, pos);
        FireboxGroups.freeDoor(level, pos);
        FireboxGroups.rerender(level, pos);
    }

    /**
     * Walks this group's members and merges the first adjacent foreign group that canAbsorb
     * accepts, then returns, so one call merges at most one group. The absorbed controller's data
     * moves over only when the kept controller holds no fuel, so existing fuel in the kept one
     * wins; dir, the step from our member to theirs, goes with the transfer.
     */
    private static void absorbNeighbors(Level level, BlockPos controller) {
        for (BlockPos member : FireboxGroups.members(level, controller)) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos other = FireboxGroups.controllerOf(level, member.relative(dir));
                if (other == null || other.equals(controller)) continue;
                Set<BlockPos> theirs = FireboxGroups.members(level, other);
                if (!FireboxGroups.canAbsorb(level, controller, theirs)) continue;
                if (level.getBlockEntity(other) instanceof FireboxBlockEntity oldController
                        && level.getBlockEntity(controller) instanceof FireboxBlockEntity kept
                        && kept.firstFuel().isEmpty())
                    FireboxBlockEntity.transferControllerData(oldController, level, other, controller, dir);
                FireboxGroups.adopt(level, controller, theirs);
                return;
            }
        }
    }

    @Override
    public boolean connectsTo(BlockGetter level, BlockState state, BlockPos anchor, BlockPos neighborPos) {
        // A neighbour connects only when its render anchor is this anchor; a neighbour with no
        // anchor never matches a non-null one.
        return anchor.equals(FireboxGroups.renderAnchor(level, neighborPos));
    }

    @Override
    public ConnectionBounds connectionBounds() {
        return FireboxGroups.BOUNDS;
    }

    @Override
    public BlockPos groupAnchor(BlockGetter level, BlockState state, BlockPos pos) {
        // Falls back to the block's own position, so a block with no group is its own anchor.
        BlockPos anchor = FireboxGroups.renderAnchor(level, pos);
        return anchor != null ? anchor : pos;
    }

    @Nullable
    @Override
    public BlockState copycatMaterial(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        // Null when there is no anchor, no firebox block entity there, or no fuel; otherwise every
        // member shows the controller's first fuel stack as its material.
        BlockPos controller = FireboxGroups.renderAnchor(level, pos);
        if (controller == null) return null;
        if (level.getBlockEntity(controller) instanceof FireboxBlockEntity be) {
            ItemStack fuel = be.firstFuel();
            return fuel.isEmpty() ? null : CopycatQuads.materialOf(fuel);
        }
        return null;
    }

    @Override
    public boolean isOpenFace(BlockState state, Direction face) {
        // Only a controller has an open face, and only on the side it faces.
        return !state.getValue(EXTENSION) && state.getValue(BlockStateProperties.HORIZONTAL_FACING) == face;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The outline depends only on the facing axis, so NORTH and SOUTH give the same shape.
        return BoilerShapes.raisedIf(
                BoilerShapes.fireboxVisual(state.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis()),
                state.getValue(BoilerAttach.RAISED));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // World collision reuses the sub-level shape, so both collide the same way.
        return getSubLevelCollisionShape(level, state);
    }

    @Override
    public VoxelShape getSubLevelCollisionShape(BlockGetter level, BlockState state) {
        return BoilerShapes.raisedIf(
                BoilerShapes.fireboxCollision(state.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis()),
                state.getValue(BoilerAttach.RAISED));
    }

    @Override
    public void afterMove(ServerLevel originLevel, ServerLevel resultingLevel, BlockState newState, BlockPos oldPos, BlockPos newPos) {
        // Positions held by the block entity are shifted by newPos minus oldPos: moving from
        // (10,64,10) to (12,64,7) shifts them by (2,0,-3).
        if (resultingLevel.getBlockEntity(newPos) instanceof FireboxBlockEntity be)
            be.shiftReferences(newPos.subtract(oldPos));
    }

    @Override
    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Flammability and spread speed are fixed, whatever the state, side or position.
        return 20;
    }

    @Override
    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 5;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // A bare hand toggles the doors. Use passes for extensions, when the main hand holds
        // anything, or when the offhand holds fuel.
        if (state.getValue(EXTENSION)) return InteractionResult.PASS;
        if (!player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) return InteractionResult.PASS;
        if (FireboxBlockEntity.isFuel(player.getOffhandItem())) return InteractionResult.PASS;
        // The client reports SUCCESS at once; the server toggles and plays the matching trapdoor
        // sound.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof FireboxBlockEntity controller) {
            boolean open = controller.toggleDoors();
            level.playSound(null, pos,
                    open ? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.IRON_TRAPDOOR_CLOSE,
                    SoundSource.BLOCKS, 0.7f, 1.1f);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        // The boiler line placement helper is checked first, even on extensions, so line placement
        // works from any member.
        IPlacementHelper helper = BoilerLinePlacement.get();
        if (helper.matchesItem(stack))
            return helper.getOffset(player, level, state, pos, hitResult)
                    .placeInWorld(level, (BlockItem) stack.getItem(), player, hand, hitResult);

        if (state.getValue(EXTENSION)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;

        if (level.getBlockEntity(pos) instanceof FireboxBlockEntity controller) {
            // A shovel first tries to extinguish; when extinguish returns false, one fuel item is
            // dropped instead.
            if (stack.getItem() instanceof ShovelItem) {
                if (level.isClientSide) return ItemInteractionResult.SUCCESS;
                if (!controller.extinguish())
                    controller.dropOneFuel();
                return ItemInteractionResult.SUCCESS;
            }
            if (Igniters.is(stack)) {
                if (level.isClientSide) return ItemInteractionResult.SUCCESS;
                // A failed ignition passes to default interaction rather than consuming the click.
                return controller.ignite(player, stack, hand)
                        ? ItemInteractionResult.SUCCESS
                        : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            }

            // Fuel insertion is tried last, and any other item falls through to default
            // interaction.
            if (!FireboxBlockEntity.isFuel(stack))
                return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            if (level.isClientSide) return ItemInteractionResult.SUCCESS;
            return controller.insertFuel(player, stack)
                    ? ItemInteractionResult.SUCCESS
                    : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Direction face = context.getClickedFace();
        // Top and bottom faces are ignored; the wrench only acts on horizontal faces.
        if (face.getAxis() == Direction.Axis.Y) return InteractionResult.PASS;

        // Aiming at a seam end that has a partner toggles that seam's cut flag on the server, and
        // this takes priority over rotating.
        Direction seam = FireboxSeams.aimedEnd(state, pos, context.getClickLocation());
        if (seam != null && FireboxSeams.hasPartner(level, pos, state, seam)) {
            if (!level.isClientSide) FireboxSeams.toggle(level, pos, seam);
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        if (level.isClientSide) return InteractionResult.SUCCESS;

        boolean isExtension = state.getValue(EXTENSION);
        // A controller only turns to face the clicked face and frees its door.
        if (!isExtension) {
            level.setBlock(pos,
                    state.setValue(BlockStateProperties.HORIZONTAL_FACING, face),
                    Block.UPDATE_ALL);
            FireboxGroups.freeDoor(level, pos);
            IWrenchable.playRotateSound(level, pos);
            return InteractionResult.SUCCESS;
        }

        // Wrenching an extension makes it the controller: the old controller's data moves here
        // with the clicked face, then the whole group is adopted under this position. With no
        // controller found, the group is just this block.
        BlockPos controllerPos = FireboxGroups.controllerOf(level, pos);
        Set<BlockPos> group = controllerPos == null
                ? Set.of(pos.immutable())
                : FireboxGroups.members(level, controllerPos);

        if (controllerPos != null && level.getBlockEntity(controllerPos) instanceof FireboxBlockEntity old)
            FireboxBlockEntity.transferControllerData(old, level, controllerPos, pos, face);

        level.setBlock(pos,
                state.setValue(EXTENSION, false)
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, face),
                Block.UPDATE_ALL);
        FireboxGroups.adopt(level, pos, group);
        FireboxGroups.freeDoor(level, pos);
        IWrenchable.playRotateSound(level, pos);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only on a real block change on the server and not for piston moves, so state-only
        // updates leave the group alone.
        if (!state.is(newState.getBlock()) && !level.isClientSide && !movedByPiston) {
            if (state.getValue(EXTENSION)) {
                // An extension leaving asks its controller to re-seat the group without it; a
                // controller position equal to this one is skipped.
                BlockPos controller = level.getBlockEntity(pos) instanceof FireboxBlockEntity be
                        ? be.getControllerPos() : null;
                if (controller != null && !controller.equals(pos))
                    FireboxGroups.reseat(level, controller, pos);
            } else {
                handOverOrDrop(level, pos, state);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /**
     * Hands control to a remaining member, or drops the fuel and parks water in barrels when none
     * remain. Neighbours are tried starting with the removed controller's facing. The chosen one
     * keeps its own facing unless that points into another member, in which case findExposedFace
     * picks one. The heir takes the data, becomes controller of the island still connected to it,
     * and other leftovers are promoted if that split left them orphaned.
     */
    private void handOverOrDrop(Level level, BlockPos removedPos, BlockState removedState) {
        Set<BlockPos> remaining = new LinkedHashSet<>(FireboxGroups.members(level, removedPos));
        remaining.remove(removedPos);

        Direction preferred = removedState.getValue(BlockStateProperties.HORIZONTAL_FACING);
        BlockPos target = null;
        for (Direction dir : orderedFromFacing(preferred)) {
            BlockPos neighbor = removedPos.relative(dir);
            if (remaining.contains(neighbor)) {
                target = neighbor;
                Direction own = level.getBlockState(neighbor).getValue(BlockStateProperties.HORIZONTAL_FACING);
                preferred = remaining.contains(neighbor.relative(own))
                        ? findExposedFace(level, neighbor, dir)
                        : own;
                break;
            }
        }

        // With no adjacent member, the first remaining member in group order is used and keeps the
        // removed controller's facing.
        if (target == null && !remaining.isEmpty()) target = remaining.iterator().next();
        if (target == null) {
            if (level.getBlockEntity(removedPos) instanceof FireboxBlockEntity controller) {
                controller.dropFuel();
                controller.parkWaterInBarrels();
            }
            return;
        }

        if (level.getBlockEntity(removedPos) instanceof FireboxBlockEntity old)
            FireboxBlockEntity.transferControllerData(old, level, removedPos, target, preferred);

        // The island is the part of the group still connected to the target once the removed
        // position is left out.
        Set<BlockPos> island = FireboxGroups.component(level, target, removedPos);
        level.setBlock(target,
                level.getBlockState(target)
                        .setValue(EXTENSION, false)
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, preferred),
                Block.UPDATE_ALL);
        FireboxGroups.adopt(level, target, island);
        // Called after adopt, so the new controller acts with its full island in place.
        if (level.getBlockEntity(target) instanceof FireboxBlockEntity be) be.onBecameController();

        for (BlockPos leftover : remaining)
            FireboxGroups.promoteIfOrphaned(level, removedPos, leftover, island);
    }

    /**
     * Returns the first horizontal side other than blockedFrom whose neighbour is air or not
     * solid. If none is found it returns the opposite of blockedFrom, which from handOverOrDrop
     * points back at the removed position.
     */
    private Direction findExposedFace(Level level, BlockPos pos, Direction blockedFrom) {
        Direction best = blockedFrom.getOpposite();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (dir == blockedFrom) continue;
            BlockPos neighbor = pos.relative(dir);
            if (level.getBlockState(neighbor).isAir() || !level.getBlockState(neighbor).isSolid()) return dir;
        }
        return best;
    }

    /**
     * Puts preferred first and the other three after it in plane order: with preferred EAST and
     * the order NORTH, EAST, SOUTH, WEST the result is EAST, NORTH, SOUTH, WEST.
     */
    private Direction[] orderedFromFacing(Direction preferred) {
        Direction[] horiz = Direction.Plane.HORIZONTAL.stream().toArray(Direction[]::new);
        Direction[] result = new Direction[4];
        int i = 0;
        result[i++] = preferred;
        for (Direction d : horiz) if (d != preferred) result[i++] = d;
        return result;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return BoilerBlocks.createFireboxBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Only controllers tick, with separate client and server ticks; extensions and other block
        // entity types get no ticker.
        if (type != BoilerBlocks.FIREBOX_BE.get()) return null;
        if (state.getValue(EXTENSION)) return null;
        if (level.isClientSide)
            return (lvl, pos, st, be) -> ((FireboxBlockEntity) be).clientTick();
        return (lvl, pos, st, be) -> ((FireboxBlockEntity) be).tick();
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders nothing by default, so MODEL is needed for the block model to
        // draw.
        return RenderShape.MODEL;
    }
}
