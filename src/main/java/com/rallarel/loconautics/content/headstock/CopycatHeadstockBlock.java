/*
 * A headstock plate that faces the way it was placed and takes on the look and physical properties
 * of a material block stored by its block entity. Its state pairs a facing with a
 * CopycatPlacement, and together they pick a hit shape that is computed once. Clicks, wrenching,
 * placement, removal and breaking are passed to CopycatBlockLogic. Most physical queries, such as
 * sound, friction, hardness and blast resistance, are answered by the stored material through
 * CopycatBlockLogic.materialAt.
 */
package com.rallarel.loconautics.content.headstock;

import com.rallarel.loconautics.common.copycat.CopycatBlockLogic;
import com.rallarel.loconautics.common.copycat.CopycatPlacement;
import com.rallarel.loconautics.foundation.math.VoxelShapes;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class CopycatHeadstockBlock extends DirectionalBlock implements IBE<CopycatHeadstockBlockEntity>, IWrenchable {

    /**
     * The codec rebuilds the block from its properties alone, through the constructor; facing and
     * placement are kept in the block state.
     */
    public static final MapCodec<CopycatHeadstockBlock> CODEC = simpleCodec(CopycatHeadstockBlock::new);

    /**
     * Holds the hit shape for every placement and facing. The static block below fills it once, so
     * getShape only does two map lookups.
     */
    private static final Map<CopycatPlacement, Map<Direction, VoxelShape>> SHAPES = new EnumMap<>(CopycatPlacement.class);

    static {
        for (CopycatPlacement placement : CopycatPlacement.values()) {
            // The base plate sits against the north edge: full width, from y 4 to 16 and from z 13
            // to 16 in pixels. It is then raised or lowered by the placement's offset, given in
            // blocks.
            VoxelShape north = Block.box(0, 4, 13, 16, 16, 16).move(0, placement.blocks(), 0);
            Map<Direction, VoxelShape> byFacing = new EnumMap<>(Direction.class);
            // Horizontal facings come from VoxelShapes.byHorizontalFacing. DOWN and UP are added
            // separately, because turning the plate about the vertical axis can't tilt it onto a
            // floor or ceiling.
            byFacing.putAll(VoxelShapes.byHorizontalFacing(north));
            byFacing.put(Direction.DOWN, tiltedFromNorth(north, true));
            byFacing.put(Direction.UP, tiltedFromNorth(north, false));
            SHAPES.put(placement, byFacing);
        }
    }

    // Rotates the north-facing shape about the X axis so it faces down or up.
    private static VoxelShape tiltedFromNorth(VoxelShape north, boolean down) {
        // Starts from an empty shape and adds each rotated box to it, so a shape made of several
        // boxes keeps all of its parts.
        VoxelShape result = Shapes.empty();
        for (AABB box : north.toAabbs()) {
            // DOWN sets the new y to the old z and the new z to 1 - old y; UP sets the new y to 1
            // - old z and the new z to the old y. For the unshifted plate (y 0.25..1, z
            // 0.8125..1), DOWN gives y 0.8125..1 and z 0..0.75, which hangs under the top face. UP
            // gives y 0..0.1875 and z 0.25..1, which lies on the floor. A placement's y offset
            // therefore becomes a z offset, negated for DOWN.
            result = down
                    ? Shapes.or(result, Shapes.box(box.minX, box.minZ, 1 - box.maxY, box.maxX, box.maxZ, 1 - box.minY))
                    : Shapes.or(result, Shapes.box(box.minX, 1 - box.maxZ, box.minY, box.maxX, 1 - box.minZ, box.maxY));
        }
        // The merged result is simplified once here, because it is cached and reused for every
        // later query.
        return result.optimize();
    }

    public CopycatHeadstockBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // getStateForPlacement overwrites both values, so these defaults only matter where the
        // default state is used directly.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(CopycatPlacement.PLACEMENT, CopycatPlacement.TOP));
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, CopycatPlacement.PLACEMENT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The facing is the clicked face itself, so clicking the top of a block gives UP (a plate
        // on the floor) and clicking an underside gives DOWN.
        Direction facing = context.getClickedFace();
        // On vertical facings the placement offset runs along z, so the placement is chosen from
        // where along z the click landed. Clicks on wall faces use CopycatPlacement.aimedAt.
        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(CopycatPlacement.PLACEMENT,
                        facing.getAxis() == Direction.Axis.Y
                                ? aimedAlongDepth(context, facing)
                                : CopycatPlacement.aimedAt(context));
    }

    /**
     * Splits the click's z fraction within the block into thirds: above 2/3 gives TOP, above 1/3
     * gives CENTER, and anything else gives BOTTOM. A value of exactly 2/3 therefore gives CENTER,
     * and exactly 1/3 gives BOTTOM.
     */
    private static CopycatPlacement aimedAlongDepth(BlockPlaceContext context, Direction facing) {
        double depth = context.getClickLocation().z - context.getClickedPos().getZ();
        if (facing == Direction.DOWN) {
            // The DOWN shape negates the placement offset along z, so the depth is mirrored to
            // match. A ceiling click at z fraction 0.9 becomes 0.1 and picks BOTTOM, while the
            // same spot on a floor picks TOP.
            depth = 1 - depth;
        }
        if (depth > 2.0 / 3.0) {
            return CopycatPlacement.TOP;
        }
        return depth > 1.0 / 3.0 ? CopycatPlacement.CENTER : CopycatPlacement.BOTTOM;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(CopycatPlacement.PLACEMENT)).get(state.getValue(FACING));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Item clicks go to the shared copycat logic along with the clicked face; the block state
        // itself is not passed on.
        return CopycatBlockLogic.useItemOn(stack, level, pos, player, hit.getDirection());
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // A plain wrench use is handed to CopycatBlockLogic.cyclePlacement with the current state
        // and position, and its result is returned unchanged.
        return CopycatBlockLogic.cyclePlacement(state, context.getLevel(), context.getClickedPos());
    }

    @Override
    public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        // Sneak-wrenching first tries to reclaim the copied material. Any result other than PASS
        // ends the interaction; only PASS falls through to the interface's default sneak-wrench
        // behaviour.
        InteractionResult reclaimed = CopycatBlockLogic.reclaim(state, context.getLevel(), context.getClickedPos(), context.getPlayer());
        if (reclaimed != InteractionResult.PASS) {
            return reclaimed;
        }
        return IWrenchable.super.onSneakWrenched(state, context);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The base placement logic runs first, then the placer and position are handed to the
        // copycat logic.
        CopycatBlockLogic.placedBy(level, pos, placer);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Consumed material is dropped only when the block is replaced by a different block and
        // was not moved by a piston. Changing the state of this same block, such as a new
        // placement or facing, keeps the material.
        if (!state.is(newState.getBlock()) && !movedByPiston) {
            CopycatBlockLogic.popConsumed(level, pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public Class<CopycatHeadstockBlockEntity> getBlockEntityClass() {
        return CopycatHeadstockBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends CopycatHeadstockBlockEntity> getBlockEntityType() {
        return LoconauticsRegistries.COPYCAT_HEADSTOCK_BE.get();
    }

    @Override
    public BlockState getAppearance(BlockState state, BlockAndTintGetter level, BlockPos pos, Direction side,
                                    @Nullable BlockState queryState, @Nullable BlockPos queryPos) {
        // The look is resolved by the copycat logic from this block's state and position, together
        // with the querying position, which may be null.
        return CopycatBlockLogic.appearance(state, level, pos, queryPos);
    }

    @Override
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        // This sound query and the physical queries below are all answered by the stored
        // material's block state. As a result, the plate sounds, slides, breaks and resists
        // explosions like the block it copies.
        return CopycatBlockLogic.materialAt(level, pos).getSoundType();
    }

    @Override
    public float getFriction(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        return CopycatBlockLogic.materialAt(level, pos).getFriction(level, pos, entity);
    }

    @Override
    public boolean canHarvestBlock(BlockState state, BlockGetter level, BlockPos pos, Player player) {
        return CopycatBlockLogic.materialAt(level, pos).canHarvestBlock(level, pos, player);
    }

    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return CopycatBlockLogic.materialAt(level, pos).getExplosionResistance(level, pos, explosion);
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return CopycatBlockLogic.materialAt(level, pos).getDestroyProgress(player, level, pos);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return CopycatBlockLogic.materialAt(level, pos).canEntityDestroy(level, pos, entity);
    }

    @Override
    public float getEnchantPowerBonus(BlockState state, LevelReader level, BlockPos pos) {
        return CopycatBlockLogic.materialAt(level, pos).getEnchantPowerBonus(level, pos);
    }

    @Override
    public boolean addLandingEffects(BlockState state, ServerLevel level, BlockPos pos, BlockState sameState,
                                     LivingEntity entity, int particles) {
        return CopycatBlockLogic.materialAt(level, pos).addLandingEffects(level, pos, sameState, entity, particles);
    }

    @Override
    public boolean addRunningEffects(BlockState state, Level level, BlockPos pos, Entity entity) {
        return CopycatBlockLogic.materialAt(level, pos).addRunningEffects(level, pos, entity);
    }

    @Override
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, float distance) {
        BlockState material = CopycatBlockLogic.materialAt(level, pos);
        // The fall is handed to the material's own block, using the material state, so that
        // block's fall handling applies here.
        material.getBlock().fallOn(level, material, pos, entity, distance);
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        // A stack of this block is passed in as the default, for the copycat logic to return or
        // adjust when a player picks the block.
        return CopycatBlockLogic.cloneStack(new ItemStack(this), target, level, pos, player);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // This runs before super and before the block is removed, so it happens ahead of the
        // onRemove call that drops consumed material.
        CopycatBlockLogic.clearConsumedInCreative(level, pos, player);
        return super.playerWillDestroy(level, pos, state, player);
    }
}
