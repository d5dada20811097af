// Stand-in for Create: com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsClient.
package com.simibubi.create.foundation.blockEntity.behaviour;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.MutableComponent;

/** The hover tip shown over value boxes; it lasts a few ticks unless shown again. */
public class ValueSettingsClient {
    public List<MutableComponent> lastHoverTip = new ArrayList<>();
    public int hoverTicks;

    public void showHoverTip(List<MutableComponent> tip) {
        lastHoverTip = tip;
        hoverTicks = 6;
    }

}
