package com.rallarel.loconautics.foundation.ui;

/**
 * Marker interface for items whose GUI model is drawn cropped.
 */
public interface GuiCroppedItem {

}
