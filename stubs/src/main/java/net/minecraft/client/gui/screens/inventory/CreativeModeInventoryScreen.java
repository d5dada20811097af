// Stand-in for Minecraft client: net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/**
 * The creative inventory: a panel of imageWidth x imageHeight centred on the screen, showing one tab.
 * The registered tabs sit in buttons of 26 x 32, five along the top edge of the panel, the next five
 * along its bottom edge; a click on a tab's button selects it, which builds the tab's contents and
 * shows them in the item grid.
 */
public class CreativeModeInventoryScreen extends Screen {
    private static final int TAB_WIDTH = 26;
    private static final int TAB_HEIGHT = 32;
    private static final int TABS_PER_ROW = 5;
    private static CreativeModeTab selectedTab;

    /**
     * This is a plain list here, while in the game the picker is a container menu whose slots show
     * the scrolled rows.
     */
    private final ItemPickerMenu menu = new ItemPickerMenu();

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
        List<CreativeModeTab> tabs = tabs();
        if (!tabs.isEmpty()) {
            selectTab(selectedTab != null && tabs.contains(selectedTab) ? selectedTab : tabs.getFirst());
        }
    }

    private static List<CreativeModeTab> tabs() {
        // This takes the first ten tabs in registry order, while the game orders tabs by their own
        // row and column.
        return BuiltInRegistries.CREATIVE_MODE_TAB.stream().limit(TABS_PER_ROW * 2).toList();
    }

    /** The tab is built for the player (with operator items when it may use them) and its items fill the grid from the top. */
    private void selectTab(CreativeModeTab tab) {
        selectedTab = tab;
        // This counts creative-mode building as operator status, while the game requires operator
        // permission and the operator-items option.
        boolean operator = minecraft.player != null && minecraft.player.getAbilities().instabuild;
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(operator));
        menu.items.clear();
        menu.items.addAll(tab.getDisplayItems());
        menu.scrollTo(0.0F);
    }

    /** A left click on a tab's button selects that tab. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            List<CreativeModeTab> tabs = tabs();
            for (int i = 0; i < tabs.size(); i++) {
                int x = leftPos + (i % TABS_PER_ROW) * (TAB_WIDTH + 1);
                int y = i < TABS_PER_ROW ? topPos - 28 : topPos + imageHeight - 4;
                if (mouseX >= x && mouseX < x + TAB_WIDTH && mouseY >= y && mouseY < y + TAB_HEIGHT) {
                    // This selects the tab on the press, while the game selects it when the button
                    // is released.
                    selectTab(tabs.get(i));
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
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
