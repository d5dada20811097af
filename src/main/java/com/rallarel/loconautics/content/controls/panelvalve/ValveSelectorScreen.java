/*
 * Configuration screen for a valve part's wheel colour, built on PartSelectorScreen with a single
 * column. It opens on the colour passed in and sends each new selection to a ValveModelViewer
 * preview. Applying sends a ValveSelectorApplyPacket to the server with the panel position, the
 * slot ordinal and the chosen colour.
 */
package com.rallarel.loconautics.content.controls.panelvalve;

import com.rallarel.loconautics.client.gui.selector.PartModelViewer;
import com.rallarel.loconautics.client.gui.selector.PartSelectorScreen;
import com.rallarel.loconautics.client.gui.selector.SelectorPanel;
import com.rallarel.loconautics.client.gui.selector.ValveModelViewer;
import com.rallarel.loconautics.content.controls.panel.PanelFrequencyMenu;
import com.rallarel.loconautics.network.packets.controls.selector.ValveSelectorApplyPacket;

import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The valve's configuration screen: a single column picking the wheel colour, previewed on a
 * rotating model of the valve.
 */
public class ValveSelectorScreen extends PartSelectorScreen {
	/**
	 * Index of the only column, used to read the selection for both the preview and the apply
	 * packet.
	 */
	private static final int WHEEL = 0;

	private final ValveModelViewer viewer = new ValveModelViewer();

	/** The wheel colour the panel had when opened. */
	private final int initialWheelColor;

	public ValveSelectorScreen(PanelFrequencyMenu menu, Inventory inventory, int wheelColor) {
		super(menu, inventory, "valve_selector");
		this.initialWheelColor = wheelColor;
	}

	@Override
	protected PartModelViewer viewer() {
		return viewer;
	}

	@Override
	protected List<ColumnSpec> columnSpecs() {
		// Each entry in the strip is drawn as a valve icon in that colour index, using the
		// screen's current block state.
		return List.of(new ColumnSpec(SelectorPanel.SOLO_STRIP_X, 35, "gui.loconautics.selector.wheel",
				(g, idx, cx, cy, box) -> ValveModelViewer.renderValveIcon(g, state(), idx, cx, cy, box)));
	}

	@Override
	protected int initialSelection(int column) {
		// The same starting colour is returned for any column index, which holds up because there
		// is only one column.
		return initialWheelColor;
	}

	@Override
	protected void pushToViewer() {
		viewer.setWheelColor(selected(WHEEL));
	}

	@Override
	protected void sendApply() {
		PacketDistributor.sendToServer(new ValveSelectorApplyPacket(panelPos, slot.ordinal(), selected(WHEEL)));
	}
}
