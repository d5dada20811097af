package com.rallarel.loconautics.content.steelcable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import com.rallarel.loconautics.content.steelcable.rope.SteelCableRopeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SteelCableStrandDriverTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "driver"));

    /** Places a knuckle against a stone block north of it, as a player looking north does. */
    private BlockPos knuckle(int x, int z) {
        BlockPos stone = new BlockPos(x, 64, z);
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        ItemStack item = new ItemStack(LoconauticsRegistries.KNUCKLE_ITEM.get());
        player.setYRot(180);
        player.gameMode.useItemOn(player, level, item, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(stone), Direction.SOUTH, stone, false));
        return stone.relative(Direction.SOUTH);
    }

    private void use(ItemStack stack, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private Set<UUID> strandsAt(BlockPos pos) {
        return SteelCableStrandManager.get(level).all().stream()
                .filter(s -> s.localA.equals(pos) || s.localB.equals(pos)).map(s -> s.id).collect(Collectors.toSet());
    }

    @AfterEach
    void clear() {
        for (int x = 4100; x < 4110; x++) {
            for (int z = 0; z < 3; z++) {
                level.setBlock(new BlockPos(x, 64, z), Blocks.AIR.defaultBlockState(), 3);
            }
        }
        TestServer.tick(1);
    }

    @Test
    void cableGoesLiveOnTheServerTickAndSnapsIntoAnItemWhenAnEndIsBroken() {
        BlockPos a = knuckle(4100, 0);
        BlockPos b = knuckle(4104, 0);
        ItemStack cable = new ItemStack(LoconauticsRegistries.STEEL_CABLE.get(), 2);
        use(cable, a);
        use(cable, b);
        UUID id = strandsAt(a).iterator().next();
        TestServer.tick(2);
        assertTrue(SteelCableRopeManager.get(level).get(id).isActive());

        level.setBlock(b, Blocks.AIR.defaultBlockState(), 3);
        TestServer.tick(1);
        assertTrue(SteelCableStrandManager.get(level).get(id) == null);
        assertTrue(SteelCableRopeManager.get(level).get(id) == null);
        assertFalse(((SteelCableHolder) level.getBlockEntity(a)).holdsStrand(id));
        var drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(4099, 60, -2, 4106, 68, 3),
                e -> e.getItem().is(LoconauticsRegistries.STEEL_CABLE.get()));
        assertEquals(1, drops.size());
        drops.forEach(e -> e.discard());
    }
}
