// Stand-in for Catnip: net.createmod.catnip.outliner.Outliner; keeps the outlines asked for by key, draws nothing.
package net.createmod.catnip.outliner;

import java.util.HashMap;
import java.util.Map;

import net.createmod.catnip.theme.Color;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Only keeps the latest parameters per slot and never draws them, unlike Catnip's Outliner, which
 * renders its outlines each frame.
 */
public class Outliner {
    private static final Outliner INSTANCE = new Outliner();
    private final Map<Object, OutlineParams> outlines = new HashMap<>();

    public static Outliner getInstance() {
        return INSTANCE;
    }

    public OutlineParams showLine(Object slot, Vec3 start, Vec3 end) {
        return outlines.computeIfAbsent(slot, k -> new OutlineParams()).shape(new AABB(start, end));
    }

    public OutlineParams chaseAABB(Object slot, AABB box) {
        return outlines.computeIfAbsent(slot, k -> new OutlineParams()).shape(box);
    }

    public static class OutlineParams {
        private AABB shape;
        private int color = 0xFFFFFFFF;
        private float lineWidth = 1 / 32f;
        private boolean lineNormals = true;

        OutlineParams shape(AABB shape) {
            this.shape = shape;
            return this;
        }

        public OutlineParams colored(int color) {
            this.color = color;
            return this;
        }

        public OutlineParams colored(Color color) {
            return colored(color.getRGB());
        }

        public OutlineParams lineWidth(float width) {
            this.lineWidth = width;
            return this;
        }

        public OutlineParams disableLineNormals() {
            this.lineNormals = false;
            return this;
        }
    }
}
