/*
 * Checks that a hose connector takes fluid only through its plate face and only once a hose links
 * it to a nozzle, and that water pushed in then appears as spray entities beside the nozzle.
 * pushWater reaches the connector through the block fluid capability on its DOWN face and offers
 * 100 mB. clear() runs after each test and wipes the row used.
 */
package com.rallarel.loconautics.content.hose.link;

import static com.rallarel.loconautics.ItemUseFixtures.clearRow;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.ItemUseFixtures.placeOnStone;
import static com.rallarel.loconautics.ItemUseFixtures.useOn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.hose.spray.entity.HoseSprayEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HoseConnectorBlockEntityTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = fakePlayer("pumper");

    private BlockPos place(Item item, int x) {
        // Every block goes on top of stone in row z 5 at y 64.
        return placeOnStone(player, item, new BlockPos(x, 64, 5), Direction.UP);
    }

    private int pushWater(BlockPos connector) {
        // a pump or pipe behind the plate reaches the connector through its plate face
        IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, connector, Direction.DOWN);
        // Returns how much of the 100 mB was accepted.
        return handler.fill(new FluidStack(Fluids.WATER, 100), IFluidHandler.FluidAction.EXECUTE);
    }

    @AfterEach
    void clear() {
        clearRow(4210, new BlockPos(4200, 65, 5), new BlockPos(4200, 64, 5));
    }

    @Test
    void waterPushedIntoTheConnectorSpraysFromTheLinkedNozzle() {
        BlockPos connector = place(LoconauticsRegistries.HOSE_CONNECTOR_ITEM.get(), 4200);
        BlockPos nozzle = place(LoconauticsRegistries.HOSE_NOZZLE_ITEM.get(), 4204);
        // only the plate face is open to the network; with no hose there is nowhere to go
        assertNull(level.getCapability(Capabilities.FluidHandler.BLOCK, connector, Direction.UP));
        assertEquals(0, pushWater(connector));

        ItemStack hose = new ItemStack(LoconauticsRegistries.HOSE.get());
        // Using one hose stack on both ends in turn links the connector to the nozzle.
        useOn(player, hose, connector);
        useOn(player, hose, nozzle);
        // an undocked nozzle takes at most 16 mB a fill and sprays it
        assertEquals(16, pushWater(connector));
        boolean sprayed = false;
        // For up to 6 ticks it pushes more water and looks for spray within 2 blocks of the
        // nozzle, stopping at the first sighting.
        for (int i = 0; i < 6 && !sprayed; i++) {
            TestServer.tick(1);
            pushWater(connector);
            sprayed = !level.getEntitiesOfClass(HoseSprayEntity.class, new AABB(nozzle).inflate(2), e -> true).isEmpty();
        }
        assertTrue(sprayed);
    }
}
