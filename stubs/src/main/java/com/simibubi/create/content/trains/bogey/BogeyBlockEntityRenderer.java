// Stand-in for Create: com.simibubi.create.content.trains.bogey.BogeyBlockEntityRenderer.
package com.simibubi.create.content.trains.bogey;

public class BogeyBlockEntityRenderer {
}
