// Stand-in for Create: com.simibubi.create.content.trains.bogey.BogeyRenderer.
package com.simibubi.create.content.trains.bogey;

public interface BogeyRenderer {
}
