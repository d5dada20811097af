/*
 * Previews a link between a fixed anchor and the block under the crosshair. Colour and markers
 * follow from the projected distance and the caller's target verdict. A valid link gets an end box
 * and a dotted trail. An out-of-range one gets a box clamped just inside the limit, and a bad
 * in-range target gets only the anchor box. Dust particles mark the line in every case.
 */
package com.rallarel.loconautics.client;

import dev.ryanhcode.sable.Sable;

import java.awt.Color;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 绘两点连线之预览: 依距与目标之可否染色, 击点经 Sable HELPER.projectOutOfSubLevel 出 sublevel.
 */
public final class StrandPreviewOutline {

    /**
     * RGB ints from AWT colours, which carry full alpha, are later wrapped in catnip's Color.
     */
    private static final int SUCCESS_LIME = new Color(0x9EDE73).getRGB();
    private static final int BAD_TARGET_ORANGE = new Color(0xFFC966).getRGB();
    private static final int OUT_OF_RANGE_RED = new Color(0xff7171).getRGB();

    private StrandPreviewOutline() {
    }

    /**
     * @param level      client level for sublevel projection
     * @param keyPrefix  Outliner key namespace
     * @param firstPoint absolute world coord of anchor #1
     * @param hitLocation  raw raycast hit (vec3)
     * @param hitPos     target BlockPos — pin end-1 to block center on hit
     * @param maxRange   max allowed distance (squared compare internally)
     * @param targetOk   caller-supplied "this block is a valid target" predicate result
     */
    public static void draw(ClientLevel level, String keyPrefix,
                            Vec3 firstPoint,
                            Vec3 hitLocation, BlockPos hitPos,
                            double maxRange, boolean targetOk) {
        // The hit is moved out of any sub-level first, so the range test compares world positions.
        Vec3 hitProjected = Sable.HELPER.projectOutOfSubLevel(level, hitLocation);
        boolean inRange = firstPoint.distanceToSqr(hitProjected) < maxRange * maxRange;
        boolean valid = inRange && targetOk;

        // A valid link snaps to the projected block centre. Otherwise it uses the raw projected
        // hit point.
        Vec3 secondPoint = valid ? Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(hitPos)) : hitProjected;

        net.createmod.catnip.theme.Color color = new net.createmod.catnip.theme.Color(
                valid ? SUCCESS_LIME : (inRange ? BAD_TARGET_ORANGE : OUT_OF_RANGE_RED));

        Outliner.getInstance().chaseAABB(keyPrefix + "FirstPoint", new AABB(firstPoint, firstPoint))
                .colored(color).lineWidth(1f / 3f).disableLineNormals();

        if (valid) {
            Outliner.getInstance().chaseAABB(keyPrefix + "SecondPoint", new AABB(secondPoint, secondPoint))
                    .colored(color).lineWidth(1f / 3f).disableLineNormals();

            // Dots run from the second point toward the anchor, one per whole block. For example,
            // a distance of 3.7 floors to 3 dots, at 0, 1 and 2 blocks from the second point.
            double distance = Math.floor(firstPoint.distanceTo(secondPoint));
            Vec3 backward = firstPoint.subtract(secondPoint).normalize();
            for (int i = 0; i < distance; i++) {
                Vec3 pos = secondPoint.add(backward.scale(i));
                Outliner.getInstance().chaseAABB(keyPrefix + "Point" + i, new AABB(pos, pos))
                        .colored(color).lineWidth(1f / 8f).disableLineNormals();
            }
        } else if (!inRange) {
            // Pulls the marker back along the line to maxRange - 0.5 from the anchor, for example
            // 15.5 blocks for a range of 16, so it sits just inside the limit. The particles below
            // then also follow this clamped point.
            secondPoint = secondPoint.subtract(firstPoint).normalize().scale(maxRange - 0.5).add(firstPoint);
            Outliner.getInstance().chaseAABB(keyPrefix + "SecondPoint", new AABB(secondPoint, secondPoint))
                    .colored(color).lineWidth(1f / 3f).disableLineNormals();
        }

        DustParticleOptions particle = new DustParticleOptions(color.asVectorF(), 1);
        // Four dust particles per call, each at a random fraction along the line, tinted with the
        // state colour.
        for (int i = 0; i < 4; i++) {
            Vec3 p = firstPoint.lerp(secondPoint, level.random.nextFloat());
            level.addParticle(particle, p.x, p.y, p.z, 0, 0, 0);
        }
    }
}
