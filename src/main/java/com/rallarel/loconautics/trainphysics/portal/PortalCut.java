package com.rallarel.loconautics.trainphysics.portal;

import java.util.UUID;

// the hidden-block plane of a carriage: blocks past `cutoff` along `axis` (in the
// direction given by `positive`) are hidden.
public record PortalCut(UUID subLevelId, int axis, int cutoff, boolean positive) {

    // hides (practically) every block: cutoff at the lowest possible x
    public static PortalCut everything(UUID subLevelId) {
        // Every x above Integer.MIN_VALUE is hidden and x equal to it is the seam, so noCollider
        // holds everywhere.
        return new PortalCut(subLevelId, 0, Integer.MIN_VALUE, true);
    }

    // strictly past the threshold = hidden
    public boolean hidden(int x, int y, int z) {
        // Axis 0 selects x, 1 selects y, and any other value selects z.
        int c = axis == 0 ? x : (axis == 1 ? y : z);
        // For example, with cutoff 10 and positive, 11 is hidden while 10 is only the seam.
        return positive ? c > cutoff : c < cutoff;
    }

    // hidden cells and the cut plane itself have no collider
    public boolean noCollider(int x, int y, int z) {
        return hidden(x, y, z) || seam(x, y, z);
    }

    public boolean seam(int x, int y, int z) {
        return (axis == 0 ? x : (axis == 1 ? y : z)) == cutoff;
    }
}
