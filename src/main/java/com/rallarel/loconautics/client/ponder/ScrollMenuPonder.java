/*
 * Shows a two-entry scroll menu as a ponder overlay by wrapping a ScrollMenu and handing drawing
 * to ScrollMenuRenderer. Instructions queued by show, select and hide change the menu's shared
 * selected index and the fade target; tick advances the fade, and drawDeferred draws the menu at
 * half the screen width and a sixth of its height.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.client.scrollmenu.ScrollMenu;
import com.rallarel.loconautics.client.scrollmenu.ScrollMenuRenderer;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.List;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.AnimatedOverlayElementBase;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public final class ScrollMenuPonder extends AnimatedOverlayElementBase implements DeferredGui {

    private final ScrollMenu menu;

    private ScrollMenuPonder(ScrollMenu menu) {
        this.menu = menu;
    }

    public static ScrollMenuPonder open(ItemStack first, ItemStack second) {
        List<ScrollMenu.Entry> entries = List.of(
            new ScrollMenu.Entry(first, first.getHoverName()),
            new ScrollMenu.Entry(second, second.getHoverName()));

        // Entries show the items' hover names; the index callback does nothing, so the selection
        // changes only through scene instructions.
        return new ScrollMenuPonder(new ScrollMenu(entries, 0, index -> {}, false));
    }

    /** Menu fades in with the first entry selected. */
    public void show(CreateSceneBuilder scene) {
        scene.addInstruction(ponder -> {
            // Resets the selection to the first entry each time the menu is shown, before fading
            // in from 0.
            menu.selected = 0;
            ponder.addElement(this);
            setVisible(true);
            fade.startWithValue(0);
            fade.chase(1, 0.4, LerpedFloat.Chaser.EXP);
        });
    }

    /** Moves the selection marker to the given entry. */
    public void select(CreateSceneBuilder scene, int index) {
        // Stores the index as given when the instruction runs; the renderer reads it on the next
        // frame.
        scene.addInstruction(ponder -> menu.selected = index);
    }

    public void hide(CreateSceneBuilder scene) {
        scene.addInstruction(ponder -> fade.chase(0, 0.4, LerpedFloat.Chaser.EXP));
    }

    // deferred gui
    @Override
    public void tick(PonderScene scene) {
        fade.tickChaser();
    }

    @Override
    public void reset(PonderScene scene) {
        // Selects the first entry and holds the fade at 0, so a restarted scene shows no menu
        // until show runs.
        menu.selected = 0;
        fade.startWithValue(0);
        fade.chase(0, 0.4, LerpedFloat.Chaser.EXP);
    }

    // drawn in drawDeferred instead
    @Override
    public void render(PonderScene scene, PonderUI screen, GuiGraphics graphics, float partialTicks, float fade) {}

    @Override
    public void drawDeferred(PonderScene scene, PonderUI screen, GuiGraphics graphics, float partialTicks, float fade) {
        // Nothing is drawn below 1/16 alpha or while another scene is active.
        if (fade < 0.0625f || screen.getActiveScene() != scene)
            return;

        graphics.pose().pushPose();
        // Pushed 50 forward so the menu draws in front of the scene; popped right after drawing.
        graphics.pose().translate(0, 0, 50);

        ScrollMenuRenderer.draw(graphics, menu, fade, 1, screen.width / 2, screen.height / 6);

        graphics.pose().popPose();
    }
}
