/*
 * Exercises a driver on a controller linked to a transmission by a matching speed pair. A fake
 * player right-clicks the controller to become its user and holds forward through its zza input
 * for 45 ticks. The test then reads the controller's power and the power and target rpm the
 * transmission received. Sneaking for one tick releases the controls, and the finally block
 * discards the player and clears both blocks.
 */
package com.rallarel.loconautics.content.analogcontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.transmission.TransmissionBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

class AnalogControllerDrivingTest {

    @Test
    void heldForwardRaisesANotchASecondAndTheSpeedLinkDrivesTheTransmission() {
        ServerLevel level = TestServer.level();
        BlockPos pos = new BlockPos(2150, 64, 0);
        // Three blocks east of the controller; the link comes from the matching item pair, not
        // from adjacency.
        BlockPos gearboxPos = new BlockPos(2153, 64, 0);
        level.setBlockAndUpdate(pos, AnalogControllerBlocks.CONTROLLERS.get(DyeColor.RED).get().defaultBlockState());
        level.setBlockAndUpdate(gearboxPos, LoconauticsRegistries.TRANSMISSION.get().defaultBlockState());
        AnalogControllerBlockEntity controller = (AnalogControllerBlockEntity) level.getBlockEntity(pos);
        TransmissionBlockEntity gearbox = (TransmissionBlockEntity) level.getBlockEntity(gearboxPos);
        controller.setFrequency(new ItemStack(Items.COAL), new ItemStack(Items.QUARTZ));
        // The same coal and quartz pair on both blocks links them.
        gearbox.setSpeedFrequency(new ItemStack(Items.COAL), new ItemStack(Items.QUARTZ));

        FakePlayer driver = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "driver"));
        // Stands just south of the controller facing north (yaw 180), and is added to the level
        // before it clicks.
        driver.moveTo(2150.5, 65, 1.5, 180, 0);
        level.addFreshEntity(driver);
        try {
            // A plain right click takes the controls.
            driver.gameMode.useItemOn(driver, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            // Taking the controls records the player's UUID as the controller's current user.
            assertEquals(driver.getUUID(), controller.getCurrentUser());

            // Forward held for 45 ticks: two notches, sent on the speed pair to the transmission.
            driver.zza = 1;
            // At 20 ticks a second and one notch a second, 45 ticks give two notches; a third
            // would need 60.
            TestServer.tick(45);
            assertEquals(2, controller.getCurrentPower());
            assertEquals(2, gearbox.getPower());
            // 35 rpm is the target the transmission reports once it receives power 2.
            assertEquals(35f, gearbox.getTargetRpm());

            // Sneaking gives the controls back.
            driver.zza = 0;
            // Forward was released first, so only the sneak acts on this tick.
            driver.setShiftKeyDown(true);
            TestServer.tick(1);
            assertFalse(controller.hasUser());
        } finally {
            driver.discard();
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(gearboxPos, Blocks.AIR.defaultBlockState());
        }
    }
}
