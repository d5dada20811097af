/*
 * Checks that a sneaking right-click with a Create wrench, while looking at a cable, deletes the
 * strand and puts a steel cable item in the player's inventory. A wrench without sneaking and a
 * sneaking empty hand must leave the strand alone. rightClick posts a RightClickItem event on the
 * NeoForge bus, and a canceled event is read as a handler having taken the click.
 */
package com.rallarel.loconautics.common.strand;

import static com.rallarel.loconautics.ItemUseFixtures.clearRow;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.StrandFixtures.knuckle;
import static com.rallarel.loconautics.StrandFixtures.stringCable;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.steelcable.SteelCableStrand;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandManager;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllItems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StrandShearingTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = fakePlayer("cutter");

    /** Right-clicks with the held item, as the server posts it. */
    private boolean rightClick() {
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
        return event.isCanceled();
    }

    @AfterEach
    void clear() {
        clearRow(4410, new BlockPos(4400, 64, 1), new BlockPos(4400, 64, 0));
    }

    @Test
    void sneakingWithAWrenchCutsTheCableInViewAndGivesItBack() {
        BlockPos a = knuckle(player, 4400, 0);
        BlockPos b = knuckle(player, 4404, 0);
        SteelCableStrand strand = stringCable(player, a, b);
        TestServer.tick(2);

        // eye 2.5 blocks south of the middle of the cable, looking north at it
        Vector3d mid = strand.points.get(strand.points.size() / 2);
        // Feet y is set so the eye lands at the middle point's height; z + 2.5 puts the eye south
        // of it.
        player.setPos(4402.3, mid.y - player.getEyeHeight(), mid.z + 2.5);
        // In Minecraft a yaw of 180 faces north, toward smaller z, and pitch 0 looks level, so the
        // view meets the cable.
        player.setYRot(180);
        player.setXRot(0);
        ItemStack wrench = AllItems.WRENCH.asStack();
        player.setItemInHand(InteractionHand.MAIN_HAND, wrench);

        // without sneaking the wrench is no cutter, and neither is an empty hand
        assertFalse(rightClick());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setShiftKeyDown(true);
        assertFalse(rightClick());
        // Neither click above deleted the strand.
        assertNotNull(SteelCableStrandManager.get(level).get(strand.id));

        player.setItemInHand(InteractionHand.MAIN_HAND, wrench);
        assertTrue(rightClick());
        assertNull(SteelCableStrandManager.get(level).get(strand.id));
        assertTrue(player.getInventory().items.stream().anyMatch(s -> s.is(LoconauticsRegistries.STEEL_CABLE.get())));
    }
}
