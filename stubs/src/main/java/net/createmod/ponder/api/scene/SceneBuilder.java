// Stand-in for Ponder: net.createmod.ponder.api.scene.SceneBuilder.
package net.createmod.ponder.api.scene;

public interface SceneBuilder {
}
