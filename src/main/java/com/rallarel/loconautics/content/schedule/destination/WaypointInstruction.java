/*
 * Destination step under the railways waypoint id. It takes no conditions and routes with
 * landsFront false, and otherwise matches stations the same way as DestinationInstruction.
 */
package com.rallarel.loconautics.content.schedule.destination;

import net.minecraft.resources.ResourceLocation;

/** Destination without conditions, routed with landsFront off. */
public class WaypointInstruction extends DestinationInstruction {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("railways", "waypoint_destination");

    @Override
    public boolean supportsConditions() {
        return false;
    }

    @Override
    public boolean landsFront() {
        return false;
    }

    @Override
    public ResourceLocation getId() {
        return ID;
    }
}
