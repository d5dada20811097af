// Stand-in for Create: com.simibubi.create.compat.trainmap.TrainMapManager.
package com.simibubi.create.compat.trainmap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Keeps the train map up to date for the shown dimension; drawing needs a client. */
public class TrainMapManager {
    private static ResourceKey<Level> shownDimension;

    public static void tick(ResourceKey<Level> dimension) {
        shownDimension = dimension;
    }
}
