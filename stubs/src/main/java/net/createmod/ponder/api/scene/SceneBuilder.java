// Stand-in for Ponder: net.createmod.ponder.api.scene.SceneBuilder, adds the steps of a scene.
package net.createmod.ponder.api.scene;

import java.util.function.Consumer;

import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.instruction.PonderInstruction;

public interface SceneBuilder {
    PonderScene getScene();

    WorldInstructions world();

    OverlayInstructions overlay();

    EffectInstructions effects();

    void title(String sceneId, String title);

    void configureBasePlate(int xOffset, int zOffset, int basePlateSize);

    void scaleSceneView(float factor);

    void setSceneOffsetY(float yOffset);

    void showBasePlate();

    void idle(int ticks);

    void rotateCameraY(float degrees);

    void addInstruction(PonderInstruction instruction);

    void addInstruction(Consumer<PonderScene> callback);
}
