// Stand-in for Create: com.simibubi.create.content.decoration.steamWhistle.WhistleRenderer.
package com.simibubi.create.content.decoration.steamWhistle;

public class WhistleRenderer {
}
