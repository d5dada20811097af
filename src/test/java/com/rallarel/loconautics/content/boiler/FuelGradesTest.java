/*
 * Checks how fuel items map to grades (coal normal, coal block premium, an unmapped non-fuel item
 * poor) and that per-block boiler stats are loaded, with stone having none. Each test calls
 * TestServer.get() first so the server and the data these lookups read are loaded.
 */
package com.rallarel.loconautics.content.boiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class FuelGradesTest {

    @Test
    void theDataMapOutranksTheTagsWhichOutrankTheBurnTime() {
        TestServer.get();
        assertEquals(FuelGrade.NORMAL, FuelGrades.of(new ItemStack(Items.COAL)));
        assertEquals(FuelGrade.PREMIUM, FuelGrades.of(new ItemStack(Items.COAL_BLOCK)));
        // Neither mapped nor tagged, and no burn time: poor.
        assertEquals(FuelGrade.POOR, FuelGrades.of(new ItemStack(Items.IRON_INGOT)));
    }

    @Test
    void boilerBlockFilesLoadPerBlockOverrides() {
        TestServer.get();
        // The white ribbed firebox must carry a firebox heat of exactly 1.0.
        assertEquals(1.0f, BoilerContributions.statsOf(BoilerBlocks.dyedFirebox("ribbed", DyeColor.WHITE)).fireboxHeat());
        assertTrue(BoilerContributions.statsOf(Blocks.STONE).isEmpty());
    }
}
