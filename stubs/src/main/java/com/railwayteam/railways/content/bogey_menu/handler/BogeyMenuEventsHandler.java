// Stand-in for Railways: com.railwayteam.railways.content.bogey_menu.handler.BogeyMenuEventsHandler, the key that opens the bogey menu.
package com.railwayteam.railways.content.bogey_menu.handler;

import com.railwayteam.railways.util.EntityUtils;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.InputEvent;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public final class BogeyMenuEventsHandler {
    /** Whether the bogey menu is open. */
    static boolean menuOpen;

    private BogeyMenuEventsHandler() {
    }

    /** The menu key opens or closes the menu while the player holds a bogey. */
    public static void onKeyInput(InputEvent.Key event) {
        Player player = Minecraft.getInstance().player;
        if (event.getKey() == GLFW.GLFW_KEY_LEFT_ALT && event.getAction() == GLFW.GLFW_PRESS && player != null
                && EntityUtils.isHolding(player, stack -> stack.getItem() instanceof BlockItem item
                        && item.getBlock() instanceof AbstractBogeyBlock)) {
            menuOpen = !menuOpen;
        }
    }
}
