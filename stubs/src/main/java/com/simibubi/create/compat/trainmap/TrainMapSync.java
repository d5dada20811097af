// Stand-in for Create: com.simibubi.create.compat.trainmap.TrainMapSync.
package com.simibubi.create.compat.trainmap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** What the train map shows of each train. */
public class TrainMapSync {
    /** One train on the map: two points (x, y, z each) and the dimension per carriage. */
    public static class TrainMapSyncEntry {
        public Float[] positions = new Float[0];
        public List<ResourceKey<Level>> dimensions = new ArrayList<>();

    }
}
