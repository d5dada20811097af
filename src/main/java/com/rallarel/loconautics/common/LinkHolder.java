package com.rallarel.loconautics.common;

/**
 * A block holding links that it can release.
 */
public interface LinkHolder {

    /**
     * Drops every link this block holds; the implementer decides what that frees.
     */
    void releaseLinks();
}
