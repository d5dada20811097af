package com.rallarel.loconautics.common.strand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.steelcable.SteelCableStrand;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandManager;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllItems;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StrandShearingTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "cutter"));

    private BlockPos knuckle(int x) {
        BlockPos stone = new BlockPos(x, 64, 0);
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        player.setYRot(180);
        use(new ItemStack(LoconauticsRegistries.KNUCKLE_ITEM.get()), stone, Direction.SOUTH);
        return stone.relative(Direction.SOUTH);
    }

    private void use(ItemStack stack, BlockPos pos, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false));
    }

    /** Right-clicks with the held item, as the server posts it. */
    private boolean rightClick() {
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
        return event.isCanceled();
    }

    @AfterEach
    void clear() {
        for (int x = 4400; x < 4410; x++) {
            level.setBlock(new BlockPos(x, 64, 1), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(new BlockPos(x, 64, 0), Blocks.AIR.defaultBlockState(), 3);
        }
        TestServer.tick(1);
    }

    @Test
    void sneakingWithAWrenchCutsTheCableInViewAndGivesItBack() {
        BlockPos a = knuckle(4400);
        BlockPos b = knuckle(4404);
        ItemStack cable = new ItemStack(LoconauticsRegistries.STEEL_CABLE.get());
        use(cable, a, Direction.UP);
        use(cable, b, Direction.UP);
        SteelCableStrand strand = SteelCableStrandManager.get(level).all().stream()
                .filter(s -> s.localA.equals(a) || s.localB.equals(a)).findFirst().orElseThrow();
        TestServer.tick(2);

        // eye 2.5 blocks south of the middle of the cable, looking north at it
        Vector3d mid = strand.points.get(strand.points.size() / 2);
        player.setPos(4402.3, mid.y - player.getEyeHeight(), mid.z + 2.5);
        player.setYRot(180);
        player.setXRot(0);
        ItemStack wrench = AllItems.WRENCH.asStack();
        player.setItemInHand(InteractionHand.MAIN_HAND, wrench);

        // without sneaking the wrench is no cutter, and neither is an empty hand
        assertFalse(rightClick());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setShiftKeyDown(true);
        assertFalse(rightClick());
        assertNotNull(SteelCableStrandManager.get(level).get(strand.id));

        player.setItemInHand(InteractionHand.MAIN_HAND, wrench);
        assertTrue(rightClick());
        assertNull(SteelCableStrandManager.get(level).get(strand.id));
        assertTrue(player.getInventory().items.stream().anyMatch(s -> s.is(LoconauticsRegistries.STEEL_CABLE.get())));
    }
}
