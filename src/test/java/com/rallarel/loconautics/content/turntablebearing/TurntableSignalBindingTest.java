/*
 * Drives a fake player through binding a track signal to a turntable bearing and checks each step
 * by the translation keys of the messages the player would be shown, kept in order in said.
 * Sneak-clicking the bearing with a signal stack toggles a bearing position stored on the stack.
 * Placing a signal from a marked stack binds the new signal to that bearing. After a server tick
 * the bearing holds the bound signal red, and it lets the signal go once the block is gone. A
 * stack without the mark binds nothing.
 */
package com.rallarel.loconautics.content.turntablebearing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.turntable.TurntableSignals;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllBlocks;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class TurntableSignalBindingTest {

    @Test
    void bookmarkedSignalBindsWhenPlacedAndIsHeldRedWhileThePlateIsBusy() {
        ServerLevel level = TestServer.level();
        List<String> said = new ArrayList<>();
        // Every shown message is recorded as its translation key instead of being sent; the cast
        // assumes each message is translatable, so a literal message would throw
        // ClassCastException here.
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "signalman")) {
            @Override
            public void displayClientMessage(Component message, boolean actionBar) {
                said.add(((TranslatableContents) message.getContents()).getKey());
            }
        };
        // The floor is two blocks east of and one below the bearing, and the signal will stand on
        // top of the floor.
        BlockPos bearing = new BlockPos(2110, 64, 0);
        BlockPos floor = new BlockPos(2112, 63, 0);
        BlockPos signal = floor.above();
        level.setBlockAndUpdate(bearing, LoconauticsRegistries.TURNTABLE_BEARING.get().defaultBlockState());
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        ItemStack stack = new ItemStack(AllBlocks.TRACK_SIGNAL.get().asItem(), 2);

        // Sneak-click the bearing: bookmarked, twice: cleared, three times: bookmarked again.
        player.setShiftKeyDown(true);
        // The returned event is canceled when a handler consumed the sneak-click; the three clicks
        // toggle bound, unbound, bound, so the stack ends up marked.
        for (int i = 0; i < 3; i++) assertTrue(click(player, stack, bearing).isCanceled());
        assertEquals(List.of("loconautics.turntable_signal.bound", "loconautics.turntable_signal.unbound",
                "loconautics.turntable_signal.bound"), said);
        // After an odd number of clicks the stack's data component holds exactly the clicked
        // bearing position.
        assertEquals(bearing, stack.get(LoconauticsRegistries.TURNTABLE_SIGNAL_TARGET.get()));

        // Placing the signal with that stack, once it selected a track, binds it to the bearing.
        player.setShiftKeyDown(false);
        BlockPos track = new BlockPos(2112, 64, 2);
        level.setBlockAndUpdate(track, AllBlocks.TRACK.getDefaultState());
        // Using the stack on the track first makes it select that track, which the signal needs
        // before it can be placed.
        ItemUseFixtures.useOn(player, stack, track);
        // The hit is on the floor's top face, so the placed block lands at floor.above(), the
        // position kept in signal.
        BlockHitResult onFloor = new BlockHitResult(new Vec3(2112.5, 64, 0.5), Direction.UP, floor, false);
        // The right-click event is posted before the item use, so handlers listening for the event
        // see the placement click as well as the use itself.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, floor, onFloor));
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND, onFloor);
        assertTrue(level.getBlockState(signal).is(AllBlocks.TRACK_SIGNAL.get()));
        // Only the newest key is checked, because said still holds the three keys from the clicks.
        assertEquals("loconautics.turntable_signal.placed", said.get(said.size() - 1));

        // The unassembled plate counts as busy, so the bearing holds its signal red; a removed
        // signal is let go.
        TestServer.tick(1);
        // One tick lets the bearing act on its bound signal; the plate was never assembled, which
        // counts as busy, so the signal is forced red.
        assertTrue(TurntableSignals.forcedRed(level, signal));
        // Replacing the signal with air and ticking again shows that a bearing drops a binding
        // whose block has gone.
        level.setBlockAndUpdate(signal, Blocks.AIR.defaultBlockState());
        TestServer.tick(1);
        assertFalse(TurntableSignals.forcedRed(level, signal));

        // An unmarked signal stack placed later binds nothing.
        ItemStack plain = new ItemStack(AllBlocks.TRACK_SIGNAL.get().asItem());
        // The unmarked stack is a precondition: it has no target component at all.
        assertNull(plain.get(LoconauticsRegistries.TURNTABLE_SIGNAL_TARGET.get()));
        ItemUseFixtures.useOn(player, plain, track);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, floor, onFloor));
        // The count is taken after the select and the event but before the placement, so only the
        // placement itself could add a message, and it must add none.
        int before = said.size();
        player.gameMode.useItemOn(player, level, plain, InteractionHand.MAIN_HAND, onFloor);
        assertEquals(before, said.size());

        // Every block this test set is cleared, so later tests using nearby coordinates start from
        // air.
        for (BlockPos p : new BlockPos[] {signal, floor, bearing, track}) {
            level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Puts the stack into the main hand so handlers see it as held, then posts a right-click on
     * the block's top face at its centre; the posted event comes back so the caller can read
     * whether it was canceled.
     */
    private static PlayerInteractEvent.RightClickBlock click(FakePlayer player, ItemStack held, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }
}
