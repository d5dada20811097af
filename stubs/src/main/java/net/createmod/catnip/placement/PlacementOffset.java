// Stand-in for Catnip: net.createmod.catnip.placement.PlacementOffset.
package net.createmod.catnip.placement;

public class PlacementOffset {
}
