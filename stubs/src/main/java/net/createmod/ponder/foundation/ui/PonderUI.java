// Stand-in for Ponder: net.createmod.ponder.foundation.ui.PonderUI, the screen that shows scenes. It keeps the
// scenes and which one is active; nothing is drawn.
package net.createmod.ponder.foundation.ui;

import java.util.List;

import net.createmod.catnip.gui.AbstractSimiScreen;
import net.createmod.ponder.foundation.PonderScene;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class PonderUI extends AbstractSimiScreen {
    private final List<PonderScene> scenes;
    private int index;

    public PonderUI(List<PonderScene> scenes) {
        super(Component.empty());
        this.scenes = List.copyOf(scenes);
    }

    public PonderScene getActiveScene() {
        return scenes.get(index);
    }

    @Override
    protected void renderWindow(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        renderVisibleScenes(graphics, mouseX, mouseY, partialTicks);
        renderSceneOverlay(graphics, partialTicks, index, 0);
    }

    protected void renderVisibleScenes(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }

    protected void renderSceneOverlay(GuiGraphics graphics, float partialTicks, float lazyIndexValue, float indexDiff) {
    }
}
