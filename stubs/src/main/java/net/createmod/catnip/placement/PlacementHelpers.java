// Stand-in for Catnip: net.createmod.catnip.placement.PlacementHelpers.
package net.createmod.catnip.placement;

public class PlacementHelpers {
}
