// Stand-in for Ponder: net.createmod.ponder.api.scene.PonderStoryBoard, the code that builds one scene.
package net.createmod.ponder.api.scene;

@FunctionalInterface
public interface PonderStoryBoard {
    void program(SceneBuilder scene, SceneBuildingUtil util);
}
