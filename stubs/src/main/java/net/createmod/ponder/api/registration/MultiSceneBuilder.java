// Stand-in for Ponder: net.createmod.ponder.api.registration.MultiSceneBuilder, adds story boards to some components.
package net.createmod.ponder.api.registration;

import net.createmod.ponder.api.scene.PonderStoryBoard;

public interface MultiSceneBuilder {
    MultiSceneBuilder addStoryBoard(String schematicPath, PonderStoryBoard storyBoard);
}
