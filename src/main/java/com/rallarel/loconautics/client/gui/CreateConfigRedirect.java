/*
 * Adds a row to the top of Create's server "Trains" config sub-menu whose button opens the config
 * screen for the "loconautics" id. onScreenInit filters each screen-init event in three steps: the
 * screen must be a SubMenuConfigScreen, it must be a server config belonging to "create", and its
 * title and list must match. Only then does it insert a LoconauticsEntry, which owns a BoxWidget
 * that it ticks, places and draws itself on every frame.
 */
package com.rallarel.loconautics.client.gui;

import com.rallarel.loconautics.mixin.client.gui.SubMenuConfigScreenAccessor;

import net.createmod.catnip.config.ui.BaseConfigScreen;
import net.createmod.catnip.config.ui.ConfigScreen;
import net.createmod.catnip.config.ui.ConfigScreenList;
import net.createmod.catnip.config.ui.SubMenuConfigScreen;
import net.createmod.catnip.gui.ScreenOpener;
import net.createmod.catnip.gui.element.DelegatedStencilElement;
import net.createmod.catnip.gui.element.FadableScreenElement;
import net.createmod.catnip.gui.widget.BoxWidget;
import net.createmod.ponder.enums.PonderGuiTextures;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Adds a row to Create's server "Trains" config screen that opens Loconautics's own config screen.
 */
public final class CreateConfigRedirect {

    /**
     * Both are compared with equals, so a title that differs in case or wording gets no extra row.
     */
    private static final String CREATE_ID = "create";
    private static final String TRAINS_TITLE = "Trains";

    private CreateConfigRedirect() {
    }

    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof SubMenuConfigScreen subMenu)) {
            return;
        }

        // ConfigScreen.modID is read from the class rather than from this sub-menu, so it gives
        // the mod whose config screens are open.
        if (subMenu.type != ModConfig.Type.SERVER || !CREATE_ID.equals(ConfigScreen.modID)) {
            return;
        }

        SubMenuConfigScreenAccessor access = (SubMenuConfigScreenAccessor) subMenu;
        ConfigScreenList list = access.loconautics$getList();
        if (TRAINS_TITLE.equals(access.loconautics$getTitle()) && (list != null)) {
            // Index 0 puts the row above Create's own entries.
            list.children().add(0, new LoconauticsEntry(subMenu));
        }
    }

    private static final class LoconauticsEntry extends ConfigScreenList.LabeledEntry {

        private final BoxWidget button;

        /**
         * The parent screen is passed on so the opened config screen goes back to this sub-menu.
         * The label is resolved to a plain string once, here.
         */
        private LoconauticsEntry(Screen parent) {
            super(Component.translatable("loconautics.configuration.open_from_create").getString());
            // Only the size of 35 by 16 matters here, because render moves the button on every
            // frame.
            button = new BoxWidget(0, 0, 35, 16);
            button.showingElement(PonderGuiTextures.ICON_CONFIG_OPEN.asStencil().at(10, 0));
            // Gives the config icon set just above the box's gradient as its renderer.
            button.modifyElement(e -> ((DelegatedStencilElement) e).withElementRenderer((FadableScreenElement) BoxWidget.gradientFactory.apply(button)));
            button.withCallback(() -> ScreenOpener.open(new BaseConfigScreen(parent, "loconautics")));

            // Adding the button to the entry's listeners lets clicks on the row reach it.
            listeners.add(button);
        }

        @Override
        public void tick() {
            super.tick();
            button.tick();
        }

        @Override
        public void render(GuiGraphics graphics, int index, int y, int x, int width, int height, int mouseX, int mouseY, boolean hovered,
                           float partialTicks) {
            super.render(graphics, index, y, x, width, height, mouseX, mouseY, hovered, partialTicks);
            // The button keeps a fixed offset from the row's right edge. For example, x 20 and
            // width 300 put it at x 212. With a row height of 40 it is 20 tall and starts 10 below
            // the row's top, so it sits in the middle.
            button.setX((x + width) - 108);
            button.setY(y + 10);
            button.setHeight(height - 20);
            button.render(graphics, mouseX, mouseY, partialTicks);
        }

        @Override
        protected int getLabelWidth(int totalWidth) {
            // The label takes 40% of the width plus 30 pixels, so a total of 300 gives 150.
            return ((int) (totalWidth * .4f)) + 30;
        }
    }
}
