/*
 * Picks the selector screen for the panel part held by a frequency menu by testing the part's type
 * in a fixed order. The part's own settings go to the matching screen's constructor. Gauges may
 * take their metric from the gauge block entity behind the menu, and anything unmatched opens a
 * valve screen.
 */
package com.rallarel.loconautics.client.gui.selector;

import com.rallarel.loconautics.content.controls.panel.PanelFrequencyMenu;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panelbutton.ButtonPart;
import com.rallarel.loconautics.content.controls.panelbutton.ButtonSelectorScreen;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeBlockEntity;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeMetric;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeSelectorScreen;
import com.rallarel.loconautics.content.controls.panellever.LeverPart;
import com.rallarel.loconautics.content.controls.panellever.LeverSelectorScreen;
import com.rallarel.loconautics.content.controls.panelswitch.SwitchPart;
import com.rallarel.loconautics.content.controls.panelswitch.SwitchSelectorScreen;
import com.rallarel.loconautics.content.controls.panelvalve.ValvePart;
import com.rallarel.loconautics.content.controls.panelvalve.ValveSelectorScreen;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class PanelPartScreens {

    private PanelPartScreens() {}

    /**
     * Builds a new screen on each call. The type checks run top to bottom, so a part matching more
     * than one branch gets the first screen.
     */
    public static PartSelectorScreen create(PanelFrequencyMenu menu, Inventory inventory, Component unused) {
        PanelPart part = menu.part();
        if (part instanceof ButtonPart buttonPart) {
            return new ButtonSelectorScreen(menu, inventory, buttonPart);
        } else if (part instanceof LeverPart leverPart) {
            return new LeverSelectorScreen(menu, inventory, leverPart);
        } else if (part instanceof SwitchPart switchPart) {
            return new SwitchSelectorScreen(menu, inventory, switchPart);
        } else if (part instanceof GaugeBlockEntity.Gauge gaugePart) {
            // If the menu has a content holder whose panel is a GaugeBlockEntity, the metric comes
            // from that block entity's pickableMetric for this gauge. In every other case,
            // including a null holder, the gauge's stored metric is used; the null test comes
            // first so the panel call is never made on a missing holder.
            GaugeMetric metric = menu.contentHolder != null
                    && menu.contentHolder.panel() instanceof GaugeBlockEntity gaugeBlockEntity
                    ? gaugeBlockEntity.pickableMetric(gaugePart)
                    : gaugePart.metric();
            return new GaugeSelectorScreen(menu, inventory, metric, gaugePart.bound(), gaugePart.background(),
                    gaugePart.front(), gaugePart.needleColor(), gaugePart.options());
        }
        // Every part not matched above, including a null part, reaches the valve screen. Only a
        // ValvePart supplies its wheel colour; any other part passes 0.
        int color = part instanceof ValvePart valvePart ? valvePart.wheelColor() : 0;
        return new ValveSelectorScreen(menu, inventory, color);
    }
}
