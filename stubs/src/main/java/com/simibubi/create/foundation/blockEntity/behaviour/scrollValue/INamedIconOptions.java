// Stand-in for Create: com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.INamedIconOptions.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

import com.simibubi.create.foundation.gui.AllIcons;

/** An option of a scroll menu: its icon and name key. */
public interface INamedIconOptions {
    AllIcons getIcon();

    String getTranslationKey();
}
