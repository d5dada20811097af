package com.rallarel.loconautics.content.casingpicker;

import com.rallarel.loconautics.client.scrollmenu.ScrollMenu;
import com.rallarel.loconautics.client.scrollmenu.ScrollMenuHandler;
import com.rallarel.loconautics.network.packets.casingpicker.CasingSwapPacket;
import com.mojang.blaze3d.platform.InputConstants;
import com.simibubi.create.AllBlocks;

import java.util.List;

import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

/**
 * Client side of the casing picker: a two-row {@link ScrollMenu} that swaps the held item between
 * a Railway Casing and a bogey item.
 */
@OnlyIn(Dist.CLIENT)
public final class CasingPickerClient {

    /**
     * Opens the picker; defaults to {@code V}, in game only.
     */
    public static final KeyMapping OPEN_KEY = new KeyMapping(
            "key.loconautics.casing_picker", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.loconautics"
    );

    /**
     * Row indices in the order of the entries list; CASING is the first row.
     */
    private static final int CASING = 0;
    private static final int BOGEY = 1;

    private CasingPickerClient() {
    }

    /**
     * Opens the picker when a Railway Casing or bogey item is held in the main hand, starting on
     * the held item's row. Returns false if nothing was opened.
     */
    public static boolean tryOpen() {
        // Only one menu can be open at a time.
        if (ScrollMenuHandler.isOpen()) return false;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return false;
        ItemStack held = player.getMainHandItem();
        boolean bogey = held.getItem() instanceof BogeyItem;
        if (!bogey && !AllBlocks.RAILWAY_CASING.isIn(held)) return false;

        // Holding a bogey shows its own choice. Holding a casing shows the player's Railways
        // selection, or the standard bogey without Railways.
        BogeyChoice choice = bogey ? BogeyItem.choiceOf(held) : BogeyChoice.of(player.getUUID());
        // A single display stack. The swap itself runs on the server from the packet.
        ItemStack bogeySlot = BogeyItem.of(choice, 1);
        ItemStack casingSlot = AllBlocks.RAILWAY_CASING.asStack();
        List<ScrollMenu.Entry> entries = List.of(
                new ScrollMenu.Entry(casingSlot, casingSlot.getHoverName()),
                new ScrollMenu.Entry(bogeySlot, bogeySlot.getHoverName())
        );
        // Opens on the held item's row. The packet carries only whether the bogey row was picked.
        ScrollMenu menu = new ScrollMenu(entries, bogey ? BOGEY : CASING,
                index -> CatnipServices.NETWORK.sendToServer(new CasingSwapPacket(index == BOGEY)),
                false, OPEN_KEY.getKey().getValue()
        );
        return ScrollMenuHandler.open(menu);
    }
}
