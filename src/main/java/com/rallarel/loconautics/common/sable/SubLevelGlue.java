package com.rallarel.loconautics.common.sable;

import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.entities.honey_glue.HoneyGlueEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Lifts glue off a sub-level's plot and lays it back down relative to the plot's center block. */
public final class SubLevelGlue {

    /** One strip of glue: its box relative to the plot's center block, and its kind. */
    public record Strip(AABB local, boolean honey) {
    }

    private SubLevelGlue() {
    }

    /** Lift every glue strip off the sub-level's plot and remove it from the world. */
    public static List<Strip> take(ServerSubLevel sub) {
        ServerLevel level = sub.getLevel();
        // Strips are stored relative to the center block. put adds the current center back, so the
        // glue follows the plot if its center block moves.
        Vec3 shift = corner(sub).scale(-1);
        // The box is widened to cover the whole of each edge block.
        AABB plot = plotArea(sub);
        List<Strip> out = new ArrayList<>();
        for (SuperGlueEntity g : level.getEntitiesOfClass(SuperGlueEntity.class, plot)) {
            out.add(new Strip(g.getBoundingBox().move(shift), false));
            // Each entity is recorded before removal, so every removed glue has a strip.
            g.remove(Entity.RemovalReason.KILLED);
        }
        // HoneyGlueEntity only exists when simulated is loaded.
        try {
            // The honey glue class is only touched inside takeHoney. When that class is missing,
            // the super glue strips already collected are still returned.
            takeHoney(level, plot, shift, out);
        } catch (NoClassDefFoundError missingSimulated) {
            // simulated is not installed
        }
        return out;
    }

    /** Lay glue back down relative to the sub-level's current center block. */
    public static void put(ServerSubLevel sub, List<Strip> strips) {
        // An empty list spawns nothing.
        if (strips.isEmpty()) return;
        ServerLevel level = sub.getLevel();
        Vec3 shift = corner(sub);
        for (Strip strip : strips) {
            AABB box = strip.local().move(shift);
            if (!strip.honey()) {
                level.addFreshEntity(new SuperGlueEntity(level, box));
                continue;
            }
            try {
                // Without simulated, honey strips are dropped and nothing is spawned for them.
                putHoney(level, box);
            } catch (NoClassDefFoundError missingSimulated) {
                // simulated is not installed
            }
        }
    }

    private static void takeHoney(ServerLevel level, AABB plot, Vec3 shift, List<Strip> out) {
        for (HoneyGlueEntity g : level.getEntitiesOfClass(HoneyGlueEntity.class, plot)) {
            out.add(new Strip(g.getBoundingBox().move(shift), true));
            g.remove(Entity.RemovalReason.KILLED);
        }
    }

    private static void putHoney(ServerLevel level, AABB box) {
        HoneyGlueEntity glue = new HoneyGlueEntity(level, box);
        level.addFreshEntity(glue);
        glue.setBoundsAndSync(box);
    }

    private static Vec3 corner(ServerSubLevel sub) {
        // Whole-block coordinates with no +0.5, so the shift lands on the block's minimum corner.
        BlockPos corner = sub.getPlot().getCenterBlock();
        return new Vec3(corner.getX(), corner.getY(), corner.getZ());
    }

    private static AABB plotArea(ServerSubLevel sub) {
        BoundingBox3ic box = sub.getPlot().getBoundingBox();
        // Max coordinates are inclusive block positions, hence +1. For example, min 0 and max 3
        // give a box from 0 to 4.
        return new AABB(box.minX(), box.minY(), box.minZ(), box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1);
    }
}
