// Stand-in for Minecraft client: net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/** The creative inventory: a panel of imageWidth x imageHeight centred on the screen, showing one tab. */
public class CreativeModeInventoryScreen extends Screen {
    private static CreativeModeTab selectedTab;

    protected int imageWidth = 195;
    protected int imageHeight = 136;
    protected int leftPos;
    protected int topPos;

    public CreativeModeInventoryScreen(Component title) {
        super(title);
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /** The grid of the selected tab's items, nine to a row, five rows shown at once. */
    public static class ItemPickerMenu {
        public final List<ItemStack> items = new ArrayList<>();
        private int scrollRow;

        private int calculateRowCount() {
            return (items.size() + 8) / 9 - 5;
        }

        protected int getRowIndexForScroll(float scrollOffs) {
            return Math.max((int) (scrollOffs * calculateRowCount() + 0.5), 0);
        }

        public void scrollTo(float pos) {
            scrollRow = getRowIndexForScroll(pos);
        }
    }
}
