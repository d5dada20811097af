// Stand-in for Create: com.simibubi.create.content.trains.station.GlobalPackagePort.
package com.simibubi.create.content.trains.station;

import net.neoforged.neoforge.items.ItemStackHandler;

/** A package port next to a station: its address and the items it holds while its block is unloaded. */
public class GlobalPackagePort {
    public String address = "";
    public ItemStackHandler offlineBuffer = new ItemStackHandler(18);
    public boolean primed;
}
