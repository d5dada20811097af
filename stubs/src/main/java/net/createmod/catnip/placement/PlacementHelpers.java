// Stand-in for Catnip: net.createmod.catnip.placement.PlacementHelpers, the list of registered helpers.
package net.createmod.catnip.placement;

import java.util.ArrayList;
import java.util.List;

public class PlacementHelpers {
    private static final List<IPlacementHelper> HELPERS = new ArrayList<>();

    public static synchronized int register(IPlacementHelper helper) {
        HELPERS.add(helper);
        return HELPERS.size() - 1;
    }

    public static synchronized IPlacementHelper get(int id) {
        if (id < 0 || id >= HELPERS.size())
            throw new ArrayIndexOutOfBoundsException("id " + id + " for placement helper not known");
        return HELPERS.get(id);
    }
}
