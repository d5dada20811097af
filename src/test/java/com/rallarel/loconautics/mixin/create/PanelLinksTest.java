/*
 * Checks that a redstone link taken over by a panel's gauge switch answers to that switch alone
 * while keeping its frequency. tunedLink places a receiver and a sender that both share the quartz
 * frequency, and the sender is powered until the receiver reads 15. A gauge switch item targeting
 * the receiver is then placed on a panel. After a tick the receiver's block counts as a panel link
 * and no longer hears the sender, and using the switch brings its signal back to 15. Finally, gold
 * used on its frequency slot must leave quartz in place.
 */
package com.rallarel.loconautics.mixin.create;

import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.LEVEL;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.onlyFilledSlot;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.placePanel;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.player;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.use;
import static com.rallarel.loconautics.content.controls.panel.PanelFixtures.useOnSlot;
import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelLink;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.Test;

class PanelLinksTest {

    /**
     * Places an upward-facing link, receiver or sender as the flag says, then uses quartz on its
     * first frequency slot. Every link made here therefore shares the quartz frequency. It returns
     * the same position so calls can be assigned directly.
     */
    private BlockPos tunedLink(BlockPos pos, boolean receiver, FakePlayer p) {
        LEVEL.setBlockAndUpdate(pos, AllBlocks.REDSTONE_LINK.getDefaultState()
                .setValue(RedstoneLinkBlock.FACING, Direction.UP).setValue(RedstoneLinkBlock.RECEIVER, receiver));
        use(p, new ItemStack(Items.QUARTZ), pos, firstSlot(pos), Direction.UP);
        return pos;
    }

    private static Vec3 firstSlot(BlockPos link) {
        // The point lies on the link's top face, 5/16 along x and centred in z. For the receiver
        // at (8362, 64, 0) this gives (8362.3125, 65, 0.5).
        return new Vec3(link.getX() + 5 / 16d, link.getY() + 1, link.getZ() + .5);
    }

    @Test
    void aLinkDrivenByAPanelSwitchPutsOutTheSwitchAloneAndKeepsItsFrequency() {
        BlockPos floor = new BlockPos(8360, 63, 0);
        FakePlayer p = player(floor);
        // Receiver and sender stand three blocks apart on the row above the floor.
        BlockPos link = tunedLink(floor.offset(2, 1, 0), true, p);
        BlockPos sender = tunedLink(floor.offset(5, 1, 0), false, p);
        // The redstone block east of the sender powers it, so every link on the quartz frequency
        // receives 15.
        LEVEL.setBlockAndUpdate(sender.relative(Direction.EAST), Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertEquals(15, LEVEL.getSignal(link, Direction.UP), "tuned to the sender before the panel takes it");

        ItemStack item = new ItemStack(BoilerBlocks.GAUGE_SWITCH_ITEM.get());
        // The switch item carries the receiver's position as its SWITCH_TARGET, which ties the
        // switch on the placed panel to that link.
        item.set(LoconauticsRegistries.SWITCH_TARGET.get(), link);
        PanelBlockEntity panel = placePanel(p, floor, item);
        TestServer.tick(1);
        assertTrue(PanelLink.isPanel(LEVEL.getBlockState(link)));
        assertEquals(0, LEVEL.getSignal(link, Direction.UP), "the sender no longer reaches it");
        // An empty hand used on the panel's single filled slot works the switch. The panel is
        // addressed at floor.above().
        useOnSlot(p, ItemStack.EMPTY, floor.above(), onlyFilledSlot(panel));
        TestServer.tick(1);
        assertEquals(15, LEVEL.getSignal(link, Direction.UP));

        // Gold on the first slot would retune an ordinary link, so the later check that quartz
        // remains shows the frequency is kept.
        use(p, new ItemStack(Items.GOLD_INGOT), link, firstSlot(link), Direction.UP);
        LinkBehaviour behaviour = BlockEntityBehaviour.get(LEVEL, link, LinkBehaviour.TYPE);
        assertEquals(Items.QUARTZ, behaviour.getNetworkKey().getFirst().getStack().getItem());
        // The two corners span the floor, both links and the redstone block.
        clearBlocks(floor, sender.relative(Direction.EAST));
    }
}
