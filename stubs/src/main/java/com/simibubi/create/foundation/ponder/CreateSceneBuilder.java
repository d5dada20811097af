// Stand-in for Create: com.simibubi.create.foundation.ponder.CreateSceneBuilder.
package com.simibubi.create.foundation.ponder;

public class CreateSceneBuilder {
}
