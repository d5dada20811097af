/*
 * Marker interface: blocks implementing it are clipped by OversizePicker's scan.
 */
package com.rallarel.loconautics.foundation.pick;

public interface OversizeShape {
}
