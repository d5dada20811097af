// Stand-in for Railways: its client setup, which subscribes the bogey menu key to the game's key events.
package com.railwayteam.railways;

import com.railwayteam.railways.content.bogey_menu.handler.BogeyMenuEventsHandler;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

@OnlyIn(Dist.CLIENT)
public final class RailwaysClient {
    private RailwaysClient() {
    }

    static void init() {
        NeoForge.EVENT_BUS.addListener(InputEvent.Key.class, BogeyMenuEventsHandler::onKeyInput);
    }
}
