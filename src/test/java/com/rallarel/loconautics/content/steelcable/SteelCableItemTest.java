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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SteelCableItemTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "cabler"));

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
        for (int x = 4000; x < 4100; x++) {
            for (int z = 0; z < 3; z++) {
                level.setBlock(new BlockPos(x, 64, z), Blocks.AIR.defaultBlockState(), 3);
            }
        }
        TestServer.tick(1);
    }

    @Test
    void secondClickOnAnotherKnuckleStringsACableBetweenThem() {
        BlockPos a = knuckle(4000, 0);
        BlockPos b = knuckle(4003, 0);
        ItemStack cable = new ItemStack(LoconauticsRegistries.STEEL_CABLE.get(), 4);
        use(cable, a);
        assertEquals(a, cable.get(SteelCableItem.firstConnection()));
        use(cable, b);

        Set<UUID> ids = strandsAt(a);
        assertEquals(1, ids.size());
        assertEquals(ids, strandsAt(b));
        UUID id = ids.iterator().next();
        assertTrue(((SteelCableHolder) level.getBlockEntity(a)).holdsStrand(id));
        assertTrue(((SteelCableHolder) level.getBlockEntity(b)).holdsStrand(id));
        assertEquals(3.0, SteelCableStrandManager.get(level).get(id).restLength, 1e-6);
        assertEquals(3, cable.getCount());
        assertFalse(cable.has(SteelCableItem.firstConnection()));
    }

    @Test
    void refusedCablesUseNoItemAndDisarm() {
        BlockPos a = knuckle(4010, 0);
        BlockPos b = knuckle(4013, 0);
        BlockPos far = knuckle(4080, 0);
        ItemStack cable = new ItemStack(LoconauticsRegistries.STEEL_CABLE.get(), 4);

        // the same holder twice
        use(cable, a);
        use(cable, a);
        assertFalse(cable.has(SteelCableItem.firstConnection()));
        // 70 blocks apart, beyond the 64-block range
        use(cable, a);
        use(cable, far);
        assertFalse(cable.has(SteelCableItem.firstConnection()));
        assertTrue(strandsAt(a).isEmpty());
        assertEquals(4, cable.getCount());

        // sneaking clears a stored first end
        use(cable, a);
        player.setShiftKeyDown(true);
        use(cable, b);
        player.setShiftKeyDown(false);
        assertFalse(cable.has(SteelCableItem.firstConnection()));
        assertTrue(strandsAt(b).isEmpty());

        // a knuckle holds one cable: a full one is no valid first end
        use(cable, a);
        use(cable, b);
        assertEquals(1, strandsAt(a).size());
        use(cable, a);
        assertFalse(cable.has(SteelCableItem.firstConnection()));
        assertEquals(3, cable.getCount());
    }
}
