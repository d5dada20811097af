// Stand-in for Ponder: net.createmod.ponder.foundation.ui.PonderUI, the screen that shows scenes. It keeps the
// scenes and which one is active, and plays the active one a step each tick; nothing is drawn.
package net.createmod.ponder.foundation.ui;

import java.util.List;

import net.createmod.catnip.gui.AbstractSimiScreen;
import net.createmod.ponder.foundation.PonderIndex;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class PonderUI extends AbstractSimiScreen {
    private final List<PonderScene> scenes;
    private int index;

    public PonderUI(List<PonderScene> scenes) {
        super(Component.empty());
        this.scenes = List.copyOf(scenes);
    }

    /** The screen of a component's scenes, built from the story boards registered for it. */
    public static PonderUI of(ResourceLocation component) {
        return new PonderUI(PonderIndex.compile(component));
    }

    public List<PonderScene> getScenes() {
        return scenes;
    }

    /** Shows the scene at the given index, as the arrows of the screen do. */
    public void setActiveScene(int index) {
        this.index = index;
    }

    @Override
    public void tick() {
        getActiveScene().tick();
    }

    public PonderScene getActiveScene() {
        return scenes.get(index);
    }

    @Override
    protected void renderWindow(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        renderVisibleScenes(graphics, mouseX, mouseY, partialTicks);
        renderSceneOverlay(graphics, partialTicks, index, 0);
    }

    /**
     * Empty in this stub, so nothing is drawn; Ponder's screen renders the active scene here.
     */
    protected void renderVisibleScenes(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }

    protected void renderSceneOverlay(GuiGraphics graphics, float partialTicks, float lazyIndexValue, float indexDiff) {
    }
}
