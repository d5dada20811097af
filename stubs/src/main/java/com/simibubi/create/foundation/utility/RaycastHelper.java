// Stand-in for Create: com.simibubi.create.foundation.utility.RaycastHelper.
package com.simibubi.create.foundation.utility;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class RaycastHelper {
    /** The point the player looks at, range blocks from origin. */
    public static Vec3 getTraceTarget(Player playerIn, double range, Vec3 origin) {
        float pitch = playerIn.getXRot();
        float yaw = playerIn.getYRot();
        // Exact Math trig; Create uses Mth's lookup table, so results differ slightly.
        float f2 = (float) Math.cos(-yaw * 0.017453292F - (float) Math.PI);
        float f3 = (float) Math.sin(-yaw * 0.017453292F - (float) Math.PI);
        float f4 = (float) -Math.cos(-pitch * 0.017453292F);
        float f5 = (float) Math.sin(-pitch * 0.017453292F);
        return origin.add(f3 * f4 * range, f5 * range, f2 * f4 * range);
    }
}
