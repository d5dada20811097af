// Stand-in for Catnip: net.createmod.catnip.gui.element.GuiGameElement, draws an item on a screen: here it keeps
// the item, place and scale and draws nothing.
package net.createmod.catnip.gui.element;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public class GuiGameElement {
    public static GuiRenderBuilder of(ItemStack stack) {
        return new GuiRenderBuilder(stack);
    }

    public static class GuiRenderBuilder {
        private final ItemStack stack;
        private double x;
        private double y;
        private double z;
        private double scale = 1;

        private GuiRenderBuilder(ItemStack stack) {
            this.stack = stack;
        }

        public GuiRenderBuilder at(double x, double y) {
            return at(x, y, 0);
        }

        public GuiRenderBuilder at(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public GuiRenderBuilder scale(double scale) {
            this.scale = scale;
            return this;
        }

        /**
         * Draws nothing in this stub, unlike Catnip, where this renders the item at the set
         * position and scale.
         */
        public void render(GuiGraphics graphics) {
        }
    }
}
