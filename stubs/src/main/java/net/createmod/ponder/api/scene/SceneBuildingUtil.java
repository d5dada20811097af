// Stand-in for Ponder: net.createmod.ponder.api.scene.SceneBuildingUtil, positions, selections and vectors in a scene.
package net.createmod.ponder.api.scene;

public interface SceneBuildingUtil {
    PositionUtil grid();

    SelectionUtil select();

    VectorUtil vector();
}
