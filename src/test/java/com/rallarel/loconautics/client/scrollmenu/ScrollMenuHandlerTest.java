/*
 * Tests ScrollMenuHandler's single current wheel directly on the test thread. A wheel is opened
 * through ScrollPickerHandler or open, scrolled with wrap-around at both ends, then ticked to
 * confirm, cancel or fade it out. The handler keeps its wheel between calls, so closeAndLeave
 * force-closes it and clears the client player after each test. Each test therefore starts with no
 * wheel and no player.
 */
package com.rallarel.loconautics.client.scrollmenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.conductorshat.ConductorsHats;
import com.rallarel.loconautics.content.variantpicker.ScrollPickerHandler;
import com.rallarel.loconautics.foundation.ColorOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The scroll wheel as the variant picker opens it for a held conductor's hat. The picker key is
 * not down (there is no window), so the first client tick confirms the wheel.
 */
class ScrollMenuHandlerTest {

    @AfterEach
    void closeAndLeave() {
        ScrollMenuHandler.forceClose();
        Minecraft.getInstance().player = null;
    }

    /**
     * Ticks at most 200 times while the faded wheel stays current. If it is still there after
     * that, the assertion fails instead of the loop running forever.
     */
    private static void tickUntilGone() {
        for (int i = 0; i < 200 && ScrollMenuHandler.current() != null; i++) {
            ScrollMenuHandler.tick();
        }
        assertNull(ScrollMenuHandler.current(), "the wheel fades out and is dropped");
    }

    @Test
    void theHatWheelScrollsAroundAndConfirmsWhenTheKeyIsUp() {
        Level world = TestServer.level();
        // A client player in a fresh ClientLevel built from the test server's registries and
        // overworld dimension type, holding a white hat.
        LocalPlayer player = new LocalPlayer(new ClientLevel(Level.OVERWORLD, world.registryAccess(), world.dimensionType()),
                new GameProfile(UUID.randomUUID(), "driver"));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ConductorsHats.HATS.get(DyeColor.WHITE).get()));
        Minecraft.getInstance().player = player;

        assertTrue(ScrollPickerHandler.tryOpen());
        ScrollMenu wheel = ScrollMenuHandler.current();
        assertTrue(ScrollMenuHandler.isOpen());
        assertEquals(ColorOrder.ORDER.size(), wheel.entries.size());
        // The wheel opens on the held hat's colour, at that colour's place in ColorOrder.
        assertEquals(ColorOrder.indexOf(DyeColor.WHITE), wheel.selected);
        // Only one wheel at a time.
        assertFalse(ScrollPickerHandler.tryOpen());

        // Scrolling wraps around both ends.
        int first = wheel.selected;
        // Scrolling by -(selected + 1) goes one step before index 0, which wraps to the last
        // entry. For example, from index 3, onScroll(-4) lands on size - 1.
        assertTrue(ScrollMenuHandler.onScroll(-first - 1));
        assertEquals(wheel.entries.size() - 1, wheel.selected);
        // From size - 1, two steps forward give size + 1, which wraps to index 1.
        assertTrue(ScrollMenuHandler.onScroll(2));
        assertEquals(1, wheel.selected);

        // With no window the picker key reads as up, so this tick confirms. The wheel closes and
        // keeps index 1.
        ScrollMenuHandler.tick();
        assertFalse(wheel.open);
        assertEquals(1, wheel.selected);
        tickUntilGone();
        assertFalse(ScrollMenuHandler.onScroll(1), "with no wheel the scroll goes to the game");
    }

    @Test
    void confirmingCallsBackOnlyForAChangedChoiceUnlessAlwaysAsked() {
        List<Integer> confirmed = new ArrayList<>();
        List<ScrollMenu.Entry> entries = List.of(new ScrollMenu.Entry(ItemStack.EMPTY, Component.literal("a")),
                new ScrollMenu.Entry(ItemStack.EMPTY, Component.literal("b")));

        // Starts on index 1. The last argument, false, means the callback fires only for a changed
        // choice.
        assertTrue(ScrollMenuHandler.open(new ScrollMenu(entries, 1, confirmed::add, false)));
        // Two steps on a two-entry wheel come back to index 1, so the confirm below leaves
        // confirmed empty.
        ScrollMenuHandler.onScroll(2);
        ScrollMenuHandler.tick();
        assertEquals(List.of(), confirmed);
        // A wheel still fading out gives way to a new one at once.
        assertTrue(ScrollMenuHandler.open(new ScrollMenu(entries, 1, confirmed::add, true)));
        // With true, the confirm calls back even though index 1 was also the starting choice.
        ScrollMenuHandler.tick();
        assertEquals(List.of(1), confirmed);

        // Drops the wheel at once instead of ticking it out.
        ScrollMenuHandler.forceClose();
        assertTrue(ScrollMenuHandler.open(new ScrollMenu(entries, 0, confirmed::add, false)));
        // Moving to index 1 changes the choice, so only the cancel below keeps it from being
        // confirmed.
        ScrollMenuHandler.onScroll(1);
        ScrollMenuHandler.cancel();
        tickUntilGone();
        assertEquals(List.of(1), confirmed, "a cancelled wheel confirms nothing");
    }
}
