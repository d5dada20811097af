// Stand-in for Create: com.simibubi.create.content.trains.bogey.BogeyVisual.
package com.simibubi.create.content.trains.bogey;

public interface BogeyVisual {
}
