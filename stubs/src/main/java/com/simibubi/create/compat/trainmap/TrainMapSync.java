// Stand-in for Create: com.simibubi.create.compat.trainmap.TrainMapSync.
package com.simibubi.create.compat.trainmap;

public class TrainMapSync {
    public static class TrainMapSyncEntry {
    }
}
