// Stand-in for Create: com.simibubi.create.compat.computercraft.events.PackageEvent.
package com.simibubi.create.compat.computercraft.events;

public class PackageEvent {
}
