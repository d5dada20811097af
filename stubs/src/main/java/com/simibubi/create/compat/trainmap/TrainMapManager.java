// Stand-in for Create: com.simibubi.create.compat.trainmap.TrainMapManager.
package com.simibubi.create.compat.trainmap;

public class TrainMapManager {
}
