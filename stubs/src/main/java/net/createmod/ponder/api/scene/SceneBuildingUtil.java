// Stand-in for Ponder: net.createmod.ponder.api.scene.SceneBuildingUtil.
package net.createmod.ponder.api.scene;

public interface SceneBuildingUtil {
}
