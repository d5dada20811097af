// Stand-in for Sable: dev.ryanhcode.sable.physics.impl.rapier.Rapier3D, the scene registry of the physics backend (ids and records only, no solver).
package dev.ryanhcode.sable.physics.impl.rapier;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;

public final class Rapier3D {
    private static final Map<ServerLevel, Long> SCENES = new WeakHashMap<>();
    private static final Map<PhysicsPipelineBody, Integer> BODY_IDS = new IdentityHashMap<>();
    /** Per scene: packed block position to the collider shape id put there. */
    private static final Map<Long, Map<Long, Integer>> BLOCK_SHAPES = new HashMap<>();
    /** Per rope: the body and local point each end is attached to. */
    private static final Map<Long, Map<Boolean, double[]>> ROPE_ATTACHMENTS = new HashMap<>();
    private static long nextScene = 1;
    private static long nextRope = 1;
    private static int nextBody = 1;

    private Rapier3D() {
    }

    public static synchronized long getSceneHandle(ServerLevel level) {
        return SCENES.computeIfAbsent(level, l -> nextScene++);
    }

    public static synchronized int getID(PhysicsPipelineBody body) {
        return BODY_IDS.computeIfAbsent(body, b -> nextBody++);
    }

    /** Records the collider shape of the block at x, y, z (0 is air). */
    public static synchronized void changeBlock(long scene, int x, int y, int z, int shape) {
        long key = ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
        BLOCK_SHAPES.computeIfAbsent(scene, s -> new HashMap<>()).put(key, shape);
    }

    /** Records the solid voxels of a chunk section in the scene (the voxel at index i is x = i & 15, z = (i >> 4) & 15, y = i >> 8). */
    public static synchronized void addChunk(long scene, int sectionX, int sectionY, int sectionZ, int[] voxels, boolean global, int bodyId) {
        for (int i = 0; i < voxels.length; i++) {
            if (voxels[i] != 0) changeBlock(scene, (sectionX << 4) + (i & 0xF), (sectionY << 4) + (i >> 8), (sectionZ << 4) + ((i >> 4) & 0xF), voxels[i]);
        }
    }

    /** A new rope id in the scene. */
    public static synchronized long addRope(long scene) {
        return nextRope++;
    }

    public static synchronized void setRopeAttachment(long scene, long rope, int body, double x, double y, double z, boolean end) {
        ROPE_ATTACHMENTS.computeIfAbsent(rope, r -> new HashMap<>()).put(end, new double[] {body, x, y, z});
    }
}
