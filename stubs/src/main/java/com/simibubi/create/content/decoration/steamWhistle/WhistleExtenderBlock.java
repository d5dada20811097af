// Stand-in for Create: com.simibubi.create.content.decoration.steamWhistle.WhistleExtenderBlock.
package com.simibubi.create.content.decoration.steamWhistle;

public class WhistleExtenderBlock {
}
