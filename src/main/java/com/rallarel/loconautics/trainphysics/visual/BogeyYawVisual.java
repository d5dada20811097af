/*
 * Keeps per-bogey render state as float, int, UUID and boolean entries in the tag the block entity
 * exposes as bogey data. Each setter reads that tag, returns early when nothing would change,
 * writes its keys, hands the tag back through setBogeyData and then calls sync. Getters return a
 * zeroed vector or null when their key is absent. setRailLink does not sync by itself;
 * clearRailBodyPose and setRailPose call it and sync once afterwards.
 */
package com.rallarel.loconautics.trainphysics.visual;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Per-bogey render state, stored in Create's {@link AbstractBogeyBlockEntity} bogey data so it
 * is saved and synced with the block entity: rail offset, body counter, rail link, wheel swing
 * and wheel collider plate.
 */
public final class BogeyYawVisual {

    /**
     * Only the X key is checked to decide whether an offset is stored, so Y and Z are always
     * written and removed together with it.
     */
    private static final String RAIL_OFF_X_KEY = "LoconauticsRailOffX";
    private static final String RAIL_OFF_Y_KEY = "LoconauticsRailOffY";
    private static final String RAIL_OFF_Z_KEY = "LoconauticsRailOffZ";
    /**
     * As with the offset, presence of the X key alone marks a stored body counter.
     */
    private static final String BODY_CT_X_KEY = "LoconauticsBodyCounterX";
    private static final String BODY_CT_Y_KEY = "LoconauticsBodyCounterY";
    private static final String BODY_CT_Z_KEY = "LoconauticsBodyCounterZ";

    /**
     * A link counts as stored only when the graph UUID is present; the other seven keys are read
     * and written alongside it.
     */
    private static final String LINK_GRAPH_KEY = "LoconauticsRailGraph";
    private static final String LINK_LEAD_N1_KEY = "LoconauticsRailLeadN1";
    private static final String LINK_LEAD_N2_KEY = "LoconauticsRailLeadN2";
    private static final String LINK_LEAD_POS_KEY = "LoconauticsRailLeadPos";
    private static final String LINK_TRAIL_N1_KEY = "LoconauticsRailTrailN1";
    private static final String LINK_TRAIL_N2_KEY = "LoconauticsRailTrailN2";
    private static final String LINK_TRAIL_POS_KEY = "LoconauticsRailTrailPos";
    private static final String LINK_FLIP_KEY = "LoconauticsRailChordFlip";

    /**
     * The W key is the presence marker for a stored swing.
     */
    private static final String SWING_X_KEY = "LoconauticsWheelSwingX";
    private static final String SWING_Y_KEY = "LoconauticsWheelSwingY";
    private static final String SWING_Z_KEY = "LoconauticsWheelSwingZ";
    private static final String SWING_W_KEY = "LoconauticsWheelSwingW";

    /*
     * Wheel collider plate id and the rest rotation it was bound with.
     */
    private static final String PLATE_KEY = "LoconauticsWheelPlate";
    /**
     * The W key is the presence marker for a stored rest rotation.
     */
    private static final String PLATE_REST_X_KEY = "LoconauticsWheelPlateRestX";
    private static final String PLATE_REST_Y_KEY = "LoconauticsWheelPlateRestY";
    private static final String PLATE_REST_Z_KEY = "LoconauticsWheelPlateRestZ";
    private static final String PLATE_REST_W_KEY = "LoconauticsWheelPlateRestW";

    private BogeyYawVisual() {
    }

    /** Marks the block entity changed and sends a block update so clients receive the new data. */
    private static void sync(final AbstractBogeyBlockEntity be) {
        // setChanged flags the block entity so the new data is saved with the chunk.
        be.setChanged();
        final var level = be.getLevel();
        // A block entity not yet in a level gets no block update.
        if (level != null) {
            final var pos = be.getBlockPos();
            final var state = level.getBlockState(pos);
            // Old and new state are the same because only the block entity data changed; flag 2
            // sends the update to clients.
            level.sendBlockUpdated(pos, state, state, 2);
        }
    }

    /**
     * Clears the stored offset, body counter and rail link, then syncs. It returns early when no
     * offset X key is stored, so a link stored without an offset is left in place.
     */
    public static void clearRailBodyPose(final AbstractBogeyBlockEntity be) {
        final var data = be.getBogeyData();
        if (data == null || !data.contains(RAIL_OFF_X_KEY)) return;
        data.remove(RAIL_OFF_X_KEY);
        data.remove(RAIL_OFF_Y_KEY);
        data.remove(RAIL_OFF_Z_KEY);
        data.remove(BODY_CT_X_KEY);
        data.remove(BODY_CT_Y_KEY);
        data.remove(BODY_CT_Z_KEY);
        setRailLink(be, null);
        be.setBogeyData(data);
        sync(be);
    }

    /** Stored rail offset; zero when none is stored. */
    public static Vector3f getRailLocalOffset(final AbstractBogeyBlockEntity be, final Vector3f dest) {
        final var data = be.getBogeyData();
        if (data != null && data.contains(RAIL_OFF_X_KEY)) {
            // The vector is written into dest, which is also the return value.
            return dest.set(
                data.getFloat(RAIL_OFF_X_KEY),
                data.getFloat(RAIL_OFF_Y_KEY),
                data.getFloat(RAIL_OFF_Z_KEY));
        }
        return dest.zero();
    }

    /** Stored body counter; zero when none is stored. */
    public static Vector3f getBodyCounter(final AbstractBogeyBlockEntity be, final Vector3f dest) {
        final var data = be.getBogeyData();
        if (data != null && data.contains(BODY_CT_X_KEY)) {
            return dest.set(
                data.getFloat(BODY_CT_X_KEY),
                data.getFloat(BODY_CT_Y_KEY),
                data.getFloat(BODY_CT_Z_KEY));
        }
        return dest.zero();
    }

    /**
     * Returns null rather than an identity rotation when no swing is stored, leaving dest
     * untouched, so callers can tell an absent swing apart.
     */
    public static Quaternionf getWheelSwing(final AbstractBogeyBlockEntity be, final Quaternionf dest) {
        final var data = be.getBogeyData();
        if (data != null && data.contains(SWING_W_KEY)) {
            return dest.set(
                data.getFloat(SWING_X_KEY),
                data.getFloat(SWING_Y_KEY),
                data.getFloat(SWING_Z_KEY),
                data.getFloat(SWING_W_KEY));
        }
        return null;
    }

    /** The bound wheel collider plate, or null when none is bound. */
    public static UUID getWheelPlate(final AbstractBogeyBlockEntity be) {
        final var data = be.getBogeyData();
        // hasUUID is used because UUIDs are stored in a tag form that plain contains checks would
        // not match.
        return data != null && data.hasUUID(PLATE_KEY) ? data.getUUID(PLATE_KEY) : null;
    }

    /** The rest rotation stored with the bound plate, or null when none is stored. */
    public static Quaternionf getWheelPlateRest(final AbstractBogeyBlockEntity be, final Quaternionf dest) {
        final var data = be.getBogeyData();
        if (data != null && data.contains(PLATE_REST_W_KEY)) {
            return dest.set(
                data.getFloat(PLATE_REST_X_KEY),
                data.getFloat(PLATE_REST_Y_KEY),
                data.getFloat(PLATE_REST_Z_KEY),
                data.getFloat(PLATE_REST_W_KEY));
        }
        return null;
    }

    /**
     * Bind a plate with its rest rotation, or release the bound plate when either is null.
     * Rebinding the same plate is a no-op.
     */
    public static void setWheelPlate(
            final AbstractBogeyBlockEntity be,
            final UUID plate,
            final Quaternionf rest) {
        var data = be.getBogeyData();
        // The bound id is read before branching so that both the bind and release paths can return
        // early without writing.
        final UUID had = data != null && data.hasUUID(PLATE_KEY) ? data.getUUID(PLATE_KEY) : null;
        if (plate != null && rest != null) {
            // Rebinding the same plate also keeps its old rest rotation, even when a different
            // rest is passed.
            if (plate.equals(had)) return;
            if (data == null) data = new CompoundTag();
            data.putUUID(PLATE_KEY, plate);
            data.putFloat(PLATE_REST_X_KEY, rest.x);
            data.putFloat(PLATE_REST_Y_KEY, rest.y);
            data.putFloat(PLATE_REST_Z_KEY, rest.z);
            data.putFloat(PLATE_REST_W_KEY, rest.w);
        } else {
            // had is null whenever data is null, so the removals below never run on a null tag.
            if (had == null) return;
            data.remove(PLATE_KEY);
            data.remove(PLATE_REST_X_KEY);
            data.remove(PLATE_REST_Y_KEY);
            data.remove(PLATE_REST_Z_KEY);
            data.remove(PLATE_REST_W_KEY);
        }
        be.setBogeyData(data);
        sync(be);
    }

    public static void setWheelSwing(final AbstractBogeyBlockEntity be, final Quaternionf swing) {
        var data = be.getBogeyData();
        final boolean present = data != null && data.contains(SWING_W_KEY);
        if (swing == null) {
            // present is false whenever data is null, so this return also guards the removals.
            if (!present) return;
            data.remove(SWING_X_KEY);
            data.remove(SWING_Y_KEY);
            data.remove(SWING_Z_KEY);
            data.remove(SWING_W_KEY);
        } else {
            if (data == null) data = new CompoundTag();
            // Skip the write when every component is within the threshold of the stored swing.
            if (present
                    && Math.abs(data.getFloat(SWING_X_KEY) - swing.x) < 8e-4f
                    && Math.abs(data.getFloat(SWING_Y_KEY) - swing.y) < 8e-4f
                    && Math.abs(data.getFloat(SWING_Z_KEY) - swing.z) < 8e-4f
                    && Math.abs(data.getFloat(SWING_W_KEY) - swing.w) < 8e-4f) return;
            // Reaching here means no swing was stored or at least one component moved by 8e-4 or
            // more, e.g. a stored w of 0.7071 against a new 0.7085.
            data.putFloat(SWING_X_KEY, swing.x);
            data.putFloat(SWING_Y_KEY, swing.y);
            data.putFloat(SWING_Z_KEY, swing.z);
            data.putFloat(SWING_W_KEY, swing.w);
        }
        be.setBogeyData(data);
        sync(be);
    }

    /** Rail link: the track graph and the lead and trail edge positions. */
    public record Link(UUID graphId, int leadNode1, int leadNode2, float leadPos,
                       int trailNode1, int trailNode2, float trailPos, boolean chordFlipped) {
    }

    /**
     * Ints and floats missing from the tag read back as 0 and the flag as false, so only the graph
     * UUID decides whether a Link is returned.
     */
    public static Link getRailLink(final AbstractBogeyBlockEntity be) {
        final var data = be.getBogeyData();
        if (data != null && data.hasUUID(LINK_GRAPH_KEY)) {
            return new Link(data.getUUID(LINK_GRAPH_KEY),
                data.getInt(LINK_LEAD_N1_KEY), data.getInt(LINK_LEAD_N2_KEY), data.getFloat(LINK_LEAD_POS_KEY),
                data.getInt(LINK_TRAIL_N1_KEY), data.getInt(LINK_TRAIL_N2_KEY), data.getFloat(LINK_TRAIL_POS_KEY),
                data.getBoolean(LINK_FLIP_KEY));
        }
        return null;
    }

    /** Persist the rail link; null clears it. */
    public static void setRailLink(final AbstractBogeyBlockEntity be, final Link link) {
        var data = be.getBogeyData();
        // Clearing on a missing tag still works: a fresh tag has no graph UUID, so the null-link
        // branch returns at once.
        if (data == null) data = new CompoundTag();
        if (link == null) {
            if (!data.hasUUID(LINK_GRAPH_KEY)) return;
            data.remove(LINK_GRAPH_KEY);
            data.remove(LINK_LEAD_N1_KEY);
            data.remove(LINK_LEAD_N2_KEY);
            data.remove(LINK_LEAD_POS_KEY);
            data.remove(LINK_TRAIL_N1_KEY);
            data.remove(LINK_TRAIL_N2_KEY);
            data.remove(LINK_TRAIL_POS_KEY);
            data.remove(LINK_FLIP_KEY);
        } else {
            data.putUUID(LINK_GRAPH_KEY, link.graphId());
            data.putInt(LINK_LEAD_N1_KEY, link.leadNode1());
            data.putInt(LINK_LEAD_N2_KEY, link.leadNode2());
            data.putFloat(LINK_LEAD_POS_KEY, link.leadPos());
            data.putInt(LINK_TRAIL_N1_KEY, link.trailNode1());
            data.putInt(LINK_TRAIL_N2_KEY, link.trailNode2());
            data.putFloat(LINK_TRAIL_POS_KEY, link.trailPos());
            data.putBoolean(LINK_FLIP_KEY, link.chordFlipped());
        }
        // No sync here; the writes reach clients through the caller's later sync.
        be.setBogeyData(data);
    }

    /** Store the bogey's rail link, rail offset and body counter; unchanged values are not rewritten. */
    public static void setRailPose(
            final AbstractBogeyBlockEntity be,
            final Link link,
            final Vector3f offset,
            final Vector3f counter) {
        var data = be.getBogeyData();
        // Missing keys, or no tag at all, read as 0 here.
        final float curOx = data != null ? data.getFloat(RAIL_OFF_X_KEY) : 0;
        final float curOy = data != null ? data.getFloat(RAIL_OFF_Y_KEY) : 0;
        final float curOz = data != null ? data.getFloat(RAIL_OFF_Z_KEY) : 0;
        // Skips only when the record equals the stored link in every component, each offset axis
        // is within 8e-4, the counter is within 8e-4 (6.4e-7 squared) and an offset is actually
        // stored. Example: with no offset stored and a zero offset passed, the zero reads match
        // but contains fails, so the write goes ahead.
        if (Objects.equals(link, getRailLink(be))
                && Math.abs(curOx - offset.x) < 8e-4f
                && Math.abs(curOy - offset.y) < 8e-4f
                && Math.abs(curOz - offset.z) < 8e-4f
                && counter.distanceSquared(getBodyCounter(be, new Vector3f())) < 6.4e-7f
                && data != null && data.contains(RAIL_OFF_X_KEY)) return;
        setRailLink(be, link); // null clears every link key
        // The tag is fetched again after setRailLink so the offset and counter are added on top of
        // the tag holding the new link keys.
        data = be.getBogeyData();
        if (data == null) data = new CompoundTag();
        data.putFloat(RAIL_OFF_X_KEY, offset.x);
        data.putFloat(RAIL_OFF_Y_KEY, offset.y);
        data.putFloat(RAIL_OFF_Z_KEY, offset.z);
        data.putFloat(BODY_CT_X_KEY, counter.x);
        data.putFloat(BODY_CT_Y_KEY, counter.y);
        data.putFloat(BODY_CT_Z_KEY, counter.z);
        be.setBogeyData(data);
        // One sync sends the link, offset and counter together.
        sync(be);
    }
}
