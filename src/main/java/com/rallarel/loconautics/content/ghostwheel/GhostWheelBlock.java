/*
 * Defines an invisible block that acts as a wheel's collision pad inside a single block cell. Its
 * collision shape and its sub-level collision shape both come from padShape, which reads the floor
 * height from GhostWheelProfiles and the state's hanging, monorail, corner, axis and trim
 * properties. Its outline shape is empty, and it draws a model only when the debug flag is on.
 * Landing, running, destroy and hit particles are all reported as handled so none appear.
 * GhostWheelCollisionCallback decides which contacts are ignored.
 */
package com.rallarel.loconautics.content.ghostwheel;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelProfiles;
import com.mojang.serialization.MapCodec;

import dev.ryanhcode.sable.api.block.BlockSubLevelCollisionShape;
import dev.ryanhcode.sable.api.block.BlockWithSubLevelCollisionCallback;
import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions;

/**
 * Invisible collision pad for a train wheel.
 *
 * <p>The pad's collision is a box kept within its own block cell. Its height comes from
 * {@link GhostWheelProfiles}, and which contacts count is decided by
 * {@link GhostWheelCollisionCallback}.
 */
public class GhostWheelBlock extends Block implements BlockWithSubLevelCollisionCallback, BlockSubLevelCollisionShape {

    /**
     * Rebuilds the block from its properties through the constructor.
     */
    public static final MapCodec<GhostWheelBlock> CODEC = simpleCodec(GhostWheelBlock::new);

    /**
     * Only the value 1 is tested in padShape, where it selects the west half; every other value
     * gives the east half.
     */
    public static final IntegerProperty CORNER = IntegerProperty.create("corner", 0, 3);
    public static final BooleanProperty MIDDLE = BooleanProperty.create("middle");
    public static final BooleanProperty UPSIDE_DOWN = BooleanProperty.create("upside_down");
    /**
     * Selects which floor profile is read, and changes how a hanging pad is trimmed.
     */
    public static final BooleanProperty ON_MONORAIL = BooleanProperty.create("on_monorail");

    /**
     * With X the along and across extents are swapped when the box is built.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    /** 0 = full length, 1 = trimmed at the far end, 2 = trimmed at the near end. */
    public static final IntegerProperty ALONG = IntegerProperty.create("along", 0, 2);

    public static final IntegerProperty WEIGHT = IntegerProperty.create("weight", 0, 15);

    /**
     * Far edge of a pad trimmed at its far end, so ALONG 1 spans 0 to 0.75 along the axis.
     */
    private static final double END_REACH = 0.75;

    public GhostWheelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default is an upright, full-length east-half pad along Z.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(CORNER, 0)
                .setValue(MIDDLE, false)
                .setValue(UPSIDE_DOWN, false)
                .setValue(ON_MONORAIL, false)
                .setValue(AXIS, Direction.Axis.Z)
                .setValue(ALONG, 0)
                .setValue(WEIGHT, 4));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public BlockSubLevelCollisionCallback sable$getCallback() {
        // One shared callback instance serves every pad.
        return GhostWheelCollisionCallback.INSTANCE;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // Every property set in the constructor must be registered here, or setValue on the
        // default state throws.
        builder.add(CORNER, MIDDLE, UPSIDE_DOWN, ON_MONORAIL, AXIS, ALONG, WEIGHT);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Debug builds draw the model so the pads can be seen; otherwise nothing is rendered.
        return LoconauticsConfig.DEBUG ? RenderShape.MODEL : RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos,
                                           final CollisionContext ctx) {
        // Entity collision and sub-level physics use the same box, so both see the same pad.
        return padShape(state);
    }

    @Override
    public VoxelShape getSubLevelCollisionShape(final BlockGetter level, final BlockState state) {
        return padShape(state);
    }

    /**
     * The pad's collision box within its cell, built from the floor height, hanging state,
     * side of the cell and trimmed ends.
     */
    private static VoxelShape padShape(final BlockState state) {
        final boolean monorail = state.getValue(ON_MONORAIL);
        double floor = GhostWheelProfiles.floor(monorail);
        // The floor is clamped into [0, 0.9999] so the box stays inside the cell with a nonzero
        // height; for example 1.2 becomes 0.9999, leaving a 0.0001 sliver. The warning is logged
        // on every shape request while the floor is out of range.
        if (floor < 0 || floor >= 1) {
            LoconauticsConstants.LOGGER.warn(
                    "GhostWheel COLLISION_FLOOR {} is out of [0,1). Collision lives within "
                            + "ONE cell. Clamping.", floor);
            floor = Math.max(0, Math.min(0.9999, floor));
        }

        // Vertical extent: a hanging pad off a monorail is trimmed from the top instead of the bottom.
        final boolean hanging = state.getValue(UPSIDE_DOWN);
        // With floor 0.25, an upright pad spans 0.25 to 1 and a hanging pad off a monorail spans 0
        // to 0.75. A hanging pad on a monorail keeps 0.25 to 1, the same as an upright one.
        final double bottom = hanging ? (monorail ? floor : 0.0) : floor;
        final double top = hanging ? (monorail ? 1.0 : 1.0 - floor) : 1.0;

        // A middle pad fills the whole cell across; a corner pad fills one half.
        double west = 0.0;
        double east = 1.0;
        if (!state.getValue(MIDDLE)) {
            // CORNER 1 spans 0 to 0.5 across; any other corner spans 0.5 to 1.
            final boolean west_wheel = state.getValue(CORNER) == 1;
            west = west_wheel ? 0.0 : 0.5;
            east = west_wheel ? 0.5 : 1.0;
        }

        // Trim one end of the pad along its axis where ALONG asks for it.
        final int along = state.getValue(ALONG);
        // ALONG 2 starts the pad at 0.25, ALONG 1 ends it at END_REACH, and ALONG 0 keeps the full
        // 0 to 1.
        final double south = along == 2 ? 0.25 : 0;
        final double north = along == 1 ? END_REACH : 1.0;

        // Shapes.box takes the minimum x, y and z, then the maximum, so on X the along range fills
        // x and the across range fills z.
        if (state.getValue(AXIS) == Direction.Axis.X)
            return Shapes.box(south, bottom, west, north, top, east);
        return Shapes.box(west, bottom, south, east, top, north);
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
                                  final CollisionContext ctx) {
        // An empty shape gives the invisible pad no outline.
        return Shapes.empty();
    }

    // The pad is invisible, so it spawns no landing, running, breaking or hit particles.
    @Override
    public boolean addLandingEffects(final BlockState state, final ServerLevel level, final BlockPos pos,
                                     final BlockState entity_state, final LivingEntity entity,
                                     final int number_of_particles) {
        // Returning true marks the effect as handled, so the default particles are not spawned.
        return true;
    }

    @Override
    public boolean addRunningEffects(final BlockState state, final Level level, final BlockPos pos,
                                     final Entity entity) {
        return true;
    }

    /**
     * Client hooks that likewise report destroy and hit effects as handled, so breaking or hitting
     * a pad spawns no particles.
     */
    public static IClientBlockExtensions clientExtensions() {
        return new IClientBlockExtensions() {
            @Override
            public boolean addDestroyEffects(final BlockState state, final Level level, final BlockPos pos,
                                             final ParticleEngine manager) {
                return true;
            }

            @Override
            public boolean addHitEffects(final BlockState state, final Level level, final HitResult target,
                                         final ParticleEngine manager) {
                return true;
            }
        };
    }
}
