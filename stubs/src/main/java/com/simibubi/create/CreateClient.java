// Stand-in for Create: com.simibubi.create.CreateClient.
package com.simibubi.create;

import com.simibubi.create.content.trains.GlobalRailwayManager;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsClient;
import com.simibubi.create.foundation.model.ModelSwapper;

/** Create's client-side state. */
public class CreateClient {
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();
    public static final ModelSwapper MODEL_SWAPPER = new ModelSwapper();
    public static final ValueSettingsClient VALUE_SETTINGS_HANDLER = new ValueSettingsClient();
}
