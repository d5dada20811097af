// Stand-in for Railways: com.railwayteam.railways.util.packet.BogeyStyleSelectionPacket, the bogey menu's pick sent to the server.
package com.railwayteam.railways.util.packet;

import com.railwayteam.railways.content.bogey_menu.handler.BogeyMenuHandlerServer;
import com.simibubi.create.content.trains.bogey.BogeySizes;
import com.simibubi.create.content.trains.bogey.BogeyStyle;
import net.createmod.catnip.data.Pair;
import net.minecraft.server.level.ServerPlayer;

public class BogeyStyleSelectionPacket {
    private final BogeyStyle style;
    private final BogeySizes.BogeySize size;

    public BogeyStyleSelectionPacket(BogeyStyle style, BogeySizes.BogeySize size) {
        this.style = style;
        this.size = size;
    }

    /** On the server: the sender's pick becomes this one. */
    public void handle(ServerPlayer sender) {
        BogeyMenuHandlerServer.addStyle(sender.getUUID(), Pair.of(this.style, this.size));
    }
}
