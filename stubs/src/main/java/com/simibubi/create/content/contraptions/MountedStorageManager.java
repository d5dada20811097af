// Stand-in for Create: com.simibubi.create.content.contraptions.MountedStorageManager.
package com.simibubi.create.content.contraptions;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

/** The inventories mounted on a contraption, seen as one. */
public class MountedStorageManager {
    private final List<IItemHandlerModifiable> items = new ArrayList<>();

    /** An inventory taken along with the contraption. */
    public void mount(IItemHandlerModifiable handler) {
        items.add(handler);
    }

    public CombinedInvWrapper getAllItems() {
        return new CombinedInvWrapper(items.toArray(new IItemHandlerModifiable[0]));
    }

    public CombinedInvWrapper getMountedItems() {
        return getAllItems();
    }
}
