// Stand-in for Create: com.simibubi.create.compat.trainmap.TrainMapRenderer.
package com.simibubi.create.compat.trainmap;

public class TrainMapRenderer {
}
