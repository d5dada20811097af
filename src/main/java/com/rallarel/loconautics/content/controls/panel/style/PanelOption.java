/*
 * A named part option and whether new parts start with it on.
 */
package com.rallarel.loconautics.content.controls.panel.style;

public record PanelOption(String id, boolean defaultOn) {
}
