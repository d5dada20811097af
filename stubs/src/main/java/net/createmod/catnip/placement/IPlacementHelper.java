// Stand-in for Catnip: net.createmod.catnip.placement.IPlacementHelper.
package net.createmod.catnip.placement;

public interface IPlacementHelper {
}
