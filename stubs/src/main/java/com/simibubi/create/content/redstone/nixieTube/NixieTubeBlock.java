// Stand-in for Create: com.simibubi.create.content.redstone.nixieTube.NixieTubeBlock.
package com.simibubi.create.content.redstone.nixieTube;

public class NixieTubeBlock {
}
