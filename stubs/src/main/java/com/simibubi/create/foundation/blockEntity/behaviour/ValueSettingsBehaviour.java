// Stand-in for Create: com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsBehaviour.
package com.simibubi.create.foundation.blockEntity.behaviour;

import net.minecraft.world.entity.player.Player;

/** A behaviour whose value the value settings screen sets: a row and a value within it. */
public interface ValueSettingsBehaviour {
    record ValueSettings(int row, int value) {
    }

    ValueSettings getValueSettings();

    void setValueSettings(Player player, ValueSettings settings, boolean ctrlDown);

    default boolean acceptsValueSettings() {
        return true;
    }

    /** Which of a block entity's value settings behaviours a packet means. */
    default int netId() {
        return 0;
    }
}
