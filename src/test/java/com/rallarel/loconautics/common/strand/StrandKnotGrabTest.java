package com.rallarel.loconautics.common.strand;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.steelcable.SteelCableStrand;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandManager;
import com.rallarel.loconautics.content.steelcable.rope.SteelCableRopeManager;
import com.rallarel.loconautics.network.packets.attachment.StrandKnotGrabPacket;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StrandKnotGrabTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "dragger"));

    private BlockPos knuckle(int x) {
        BlockPos stone = new BlockPos(x, 64, 20);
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

    @AfterEach
    void clear() {
        TestServer.server().getPlayerList().remove(player);
        player.discard();
        for (int x = 4400; x < 4410; x++) {
            level.setBlock(new BlockPos(x, 64, 21), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(new BlockPos(x, 64, 20), Blocks.AIR.defaultBlockState(), 3);
        }
        TestServer.tick(1);
    }

    @Test
    void onlyAnInteriorKnotInReachIsHeldUntilLetGo() {
        BlockPos a = knuckle(4400);
        BlockPos b = knuckle(4404);
        ItemStack cable = new ItemStack(LoconauticsRegistries.STEEL_CABLE.get());
        use(cable, a, Direction.UP);
        use(cable, b, Direction.UP);
        SteelCableStrand strand = SteelCableStrandManager.get(level).all().stream()
                .filter(s -> s.localA.equals(a) || s.localB.equals(a)).findFirst().orElseThrow();
        TestServer.tick(2);
        StrandKnotGrab grab = SteelCableRopeManager.get(level).get(strand.id).knotGrab();
        player.setPos(4402.3, 63, 23);
        TestServer.server().getPlayerList().placeNewPlayer(player);

        // the end knots sit on their holders
        NetworkRegistry.deliver(true, new StrandKnotGrabPacket(strand.id, 0, false, 2f), player);
        TestServer.tick(1);
        assertTrue(grab.idle());

        NetworkRegistry.deliver(true, new StrandKnotGrabPacket(strand.id, 1, false, 2f), player);
        TestServer.tick(1);
        assertTrue(grab.engaged());
        NetworkRegistry.deliver(true, StrandKnotGrabPacket.stopping(strand.id), player);
        TestServer.tick(1);
        assertTrue(grab.idle());

        // walking off past reach + 4 lets go
        NetworkRegistry.deliver(true, new StrandKnotGrabPacket(strand.id, 1, false, 2f), player);
        TestServer.tick(1);
        assertTrue(grab.engaged());
        player.setPos(4402.3, 63, 40);
        TestServer.tick(1);
        assertFalse(grab.engaged());
        assertTrue(grab.idle());
    }
}
