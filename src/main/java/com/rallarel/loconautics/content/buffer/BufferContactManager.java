package com.rallarel.loconautics.content.buffer;

import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.trainphysics.sublevel.SubLevelContacts;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

/** Server-tick scanner that pairs facing buffers on different sublevels by tip geometry
 * and records which sublevel pairs are in contact. */
public final class BufferContactManager {

    private BufferContactManager() {
    }

    /** Wall-clock time of the last scan in which each sublevel pair had buffers in contact. */
    private static final java.util.Map<SubLevelContacts.Pair, Long> ENGAGED = new java.util.concurrent.ConcurrentHashMap<>();

    private static final long ENGAGED_MILLIS = 500L;

    /** Whether the two sublevels had buffers in contact within the last ENGAGED_MILLIS. */
    public static boolean engaged(java.util.UUID a, java.util.UUID b) {
        Long seen = ENGAGED.get(SubLevelContacts.Pair.of(a, b));
        // At 20 ticks per second, 500 ms is about ten server ticks, or roughly five pair scans.
        return seen != null && System.currentTimeMillis() - seen < ENGAGED_MILLIS;
    }

    /** Hooks the contact scan onto a level's server container. */
    public static void watch(ServerSubLevelContainer container) {
        container.addObserver(new Watcher());
    }

    private record Head(BufferBlockEntity be, ServerSubLevel sub, org.joml.Vector3d tip, org.joml.Vector3d outward) {
    }

    private static final class Watcher implements SubLevelObserver {
        /** Tick counter; pairing runs every other tick. */
        private int ticks;

        @Override
        public void tick(SubLevelContainer subLevels) {
            if (!(subLevels instanceof ServerSubLevelContainer container)) {
                return;
            }
            // sync every buffer's compression each tick
            java.util.List<Head> heads = collect(container);
            for (Head head : heads) {
                head.be.syncCompression();
            }

            // pair scan every other tick
            if (this.ticks++ % BufferTuning.SCAN_INTERVAL != 0) {
                return;
            }
            // Pairing is one-sided: each buffer picks its own partner, so A may pick B while B
            // picks another buffer.
            for (Head head : heads) {
                pair(head, heads);
            }
        }

        private static java.util.List<Head> collect(ServerSubLevelContainer container) {
            java.util.List<Head> heads = new java.util.ArrayList<>();
            for (ServerSubLevel sub : container.getAllSubLevels()) {
                if (sub.isRemoved()) {
                    continue;
                }
                for (BufferBlockEntity be : SubLevelBlocks.findAll(sub, BufferBlockEntity.class)) {
                    heads.add(new Head(be, sub, BufferBlockEntity.worldTip(sub, be), BufferBlockEntity.worldOutward(sub, be)));
                }
            }
            return heads;
        }

        private static void pair(Head own, java.util.List<Head> heads) {
            Head nearest = null;
            double nearestGap = Double.MAX_VALUE;
            for (Head other : heads) {
                if (other.sub == own.sub) {
                    continue;
                }
                // the two buffers must face roughly opposite directions
                if (own.outward.dot(other.outward) > BufferTuning.OPPOSED_DOT) {
                    continue;
                }
                org.joml.Vector3d toOther = other.tip.sub(own.tip, new org.joml.Vector3d());
                // Positive when the other tip lies ahead, and negative when the tips have already
                // passed each other.
                double along = toOther.dot(own.outward);         // distance along the spring axis
                double lateral = toOther.fma(-along, own.outward).length();
                // Accepts up to 1.5 blocks ahead, 1 block of overlap and 0.6 blocks off the axis.
                if (lateral > BufferTuning.MAX_LATERAL || along > BufferTuning.WATCH_REACH || along < -BufferTuning.MAX_PENETRATION) {
                    continue;                                    // not tip-to-tip
                }
                // The smallest along wins, so the deepest overlap beats a closer gap ahead.
                if (along < nearestGap) {
                    nearestGap = along;
                    nearest = other;
                }
            }
            if (nearest == null) {
                // Counts as one miss. An existing contact survives four of them.
                own.be.setContact(null, null);
                return;
            }
            own.be.setContact(nearest.sub.getUniqueId(), nearest.be.getBlockPos());
            ENGAGED.put(SubLevelContacts.Pair.of(own.sub.getUniqueId(), nearest.sub.getUniqueId()),
                    System.currentTimeMillis());
        }
    }
}
