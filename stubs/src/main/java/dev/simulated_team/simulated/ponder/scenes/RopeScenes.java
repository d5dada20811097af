// Stand-in for Simulated: dev.simulated_team.simulated.ponder.scenes.RopeScenes, the rope ponder scenes.
package dev.simulated_team.simulated.ponder.scenes;

import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;

public final class RopeScenes {
    private RopeScenes() {
    }

    public static void ropeIntro(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("rope_intro", "Connecting blocks with rope");
        scene.idle(20);
    }

    public static void ropeConnections(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("rope_connections", "Rope connectors and winches");
        scene.idle(20);
    }
}
