// Stand-in for Create: com.simibubi.create.content.trains.bogey.BogeyBlockEntityVisual.
package com.simibubi.create.content.trains.bogey;

public class BogeyBlockEntityVisual {
}
