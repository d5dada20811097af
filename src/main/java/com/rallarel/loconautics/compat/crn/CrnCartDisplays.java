package com.rallarel.loconautics.compat.crn;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.trainphysics.state.SableTrainClientRegistry;
import com.simibubi.create.AllEntityTypes;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.entity.CarriageContraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side ticking of Create Railways Navigator's advanced displays that sit on a Sable train's
 * sub-level. The display's {@code contraptionTick} is looked up by reflection and invoked with a
 * stand-in carriage contraption that carries the train's id.
 */
@OnlyIn(Dist.CLIENT)
public final class CrnCartDisplays {
    /** Cached stand-in contraptions, one per train id. */
    private static final Map<UUID, CarriageContraption> STANDINS = new ConcurrentHashMap<>();

    /**
     * Resolved once when the class loads. It is null when the display class or its method is
     * absent, and then tick does nothing.
     */
    private static final Method CONTRAPTION_TICK = resolve();

    /** Positions of displays seen so far. */
    private static final Set<BlockPos> SEEN = ConcurrentHashMap.newKeySet();

    private CrnCartDisplays() {
    }

    /** The public {@code contraptionTick} of CRN's advanced display, or {@code null} if it cannot be found. */
    private static Method resolve() {
        try {
            return Class.forName("de.mrjulsen.crn.block.blockentity.AdvancedDisplayBlockEntity")
                    .getMethod("contraptionTick", Level.class, BlockPos.class, BlockState.class,
                            Contraption.class);
        } catch (final ReflectiveOperationException e) {
            LoconauticsConstants.LOGGER.debug("Railways Navigator display tick lookup failed", e);
            return null;
        }
    }

    /** Drops the cached stand-ins and seen positions. */
    public static void clear() {
        // After this, the next tick builds each train's contraption again against the level
        // current at that time.
        STANDINS.clear();
        SEEN.clear();
    }

    /**
     * Ticks one display block entity. Only displays on the client that sit on a known train's
     * sub-level are ticked; everything else is left alone.
     *
     * @param display the block entity being ticked, typically an {@code AdvancedDisplayBlockEntity}
     */
    public static void tick(final BlockEntity display) {
        final Level level = display.getLevel();
        // The train lookup runs only on the client and only when a level is set. Anywhere else
        // trainId stays null and the display is skipped.
        final UUID trainId = level != null && level.isClientSide ? trainIdOf(display) : null;

        if (SEEN.add(display.getBlockPos().immutable())) {
        }
        if (CONTRAPTION_TICK == null || trainId == null) {
            return;
        }
        try {
            // There is one contraption per train id. It is built on that train's first display
            // tick and reused until clear(), and it keeps the level from that first tick.
            CONTRAPTION_TICK.invoke(display, level, display.getBlockPos(), display.getBlockState(),
                    STANDINS.computeIfAbsent(trainId, i -> standIn(level, i)));
        } catch (final ReflectiveOperationException e) {
            // Exceptions thrown inside the display's tick arrive as InvocationTargetException.
            // They are only logged here, so one display cannot stop the caller.
            LoconauticsConstants.LOGGER.debug("Railways Navigator display tick failed", e);
        }
    }

    /** The train this display sits on, or {@code null} for anywhere but a train's sub-level. */
    private static UUID trainIdOf(final BlockEntity display) {
        // Only a block entity contained in a SubLevel can map to a train. Anything else gives
        // null.
        return Sable.HELPER.getContaining(display) instanceof final SubLevel sub
                ? SableTrainClientRegistry.trainIdOf(sub.getUniqueId())
                : null;
    }

    /**
     * A fresh carriage contraption whose entity carries the given train id.
     *
     * @param trainId the train the display belongs to
     */
    private static CarriageContraption standIn(final Level level, final UUID trainId) {
        final CarriageContraption contraption = new CarriageContraption(Direction.NORTH);
        final CarriageContraptionEntity entity = new CarriageContraptionEntity(
                (EntityType) AllEntityTypes.CARRIAGE_CONTRAPTION.get(), level);
        entity.trainId = trainId;
        contraption.entity = entity;
        return contraption;
    }
}
