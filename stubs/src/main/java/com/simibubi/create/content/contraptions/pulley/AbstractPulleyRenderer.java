// Stand-in for Create: com.simibubi.create.content.contraptions.pulley.AbstractPulleyRenderer.
package com.simibubi.create.content.contraptions.pulley;

public class AbstractPulleyRenderer {
}
