/*
 * Drives BoilerSeamPreview.tick against a client level holding two red ribbed boiler bodies, both
 * facing east and placed side by side, and checks the hover tip the tick leaves in Create's value
 * settings handler. Every check goes through tipAfterTick, which sets Minecraft's hit result,
 * resets lastHoverTip, ticks and reads the tip back as plain strings, so a tick that shows nothing
 * yields an empty list. The test sets the shared Minecraft player and level itself, and leave
 * clears them and the hit result after each test.
 */
package com.rallarel.loconautics.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.barrel.BoilerBarrelBlock;
import com.simibubi.create.AllItems;
import com.simibubi.create.CreateClient;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The client tick that previews boiler seams while a wrench aims at the side of a boiler body. */
class BoilerSeamPreviewTest {
    /**
     * Every aim in the test hits this block; the second body is placed at its east neighbour, so
     * the seam under test lies on this block's east end.
     */
    private static final BlockPos POS = new BlockPos(7200, 100, 200);

    @AfterEach
    void leave() {
        Minecraft mc = Minecraft.getInstance();
        // Minecraft is a single shared instance, so without this the player, level and hit result
        // a test set would still be there for the next test.
        mc.player = null;
        mc.level = null;
        mc.hitResult = null;
    }

    /** The hover tip a tick leaves, as text; empty when the tick showed none. */
    private static List<String> tipAfterTick(Vec3 aim, Direction face) {
        Minecraft.getInstance().hitResult = new BlockHitResult(aim, face, POS, false);
        // A fresh empty list before each tick, so a tip left by an earlier call is never read as
        // this tick's; if the tick writes nothing, the result stays empty.
        CreateClient.VALUE_SETTINGS_HANDLER.lastHoverTip = new ArrayList<>();
        BoilerSeamPreview.tick();
        return CreateClient.VALUE_SETTINGS_HANDLER.lastHoverTip.stream().map(Component::getString).toList();
    }

    @Test
    void aWrenchOnABoilerSideTellsWhatItsUseWouldDoToTheAimedSeam() {
        Level world = TestServer.level();
        ClientLevel level = new ClientLevel(Level.OVERWORLD, world.registryAccess(), world.dimensionType());
        BlockState barrel = BoilerBlocks.DYED_BODIES.get("ribbed").get(DyeColor.RED).get().defaultBlockState()
                .setValue(BoilerBarrelBlock.FACING, Direction.EAST);
        // Flag 3 is the usual neighbour-update plus client-notify combination; both bodies face
        // east, so their ends meet along the x axis.
        level.setBlock(POS, barrel, 3);
        level.setBlock(POS.relative(Direction.EAST), barrel, 3);
        LocalPlayer player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "fitter"));
        player.setItemInHand(InteractionHand.MAIN_HAND, AllItems.WRENCH.asStack());
        Minecraft mc = Minecraft.getInstance();
        mc.level = level;
        mc.player = player;

        // Aimed at the north side, near the east end where the second body joins; the top of a
        // body counts as a side too.
        Vec3 eastEnd = new Vec3(POS.getX() + 0.9, POS.getY() + 0.5, POS.getZ());
        // Before toggling, the seam between the bodies is joined and a click would split it; after
        // toggleEnd on POS's east end, a click would join it again.
        List<String> sever = List.of("Boiler Seam", "Click to split the boiler here");
        List<String> rejoin = List.of("Boiler Seam", "Click to join the boiler here");
        // An x offset of 0.9 puts the hit 0.1 from POS's east face, so the tip concerns the east
        // end; westEnd's 0.1 puts it 0.1 from the west face instead.
        assertEquals(sever, tipAfterTick(eastEnd, Direction.NORTH));
        ((BoilerBarrelBlock) barrel.getBlock()).toggleEnd(level, POS, Direction.EAST);
        assertEquals(rejoin, tipAfterTick(eastEnd, Direction.NORTH));
        assertEquals(rejoin, tipAfterTick(eastEnd, Direction.UP));

        // No tip for the west end, which has no partner, nor for a hit on an end face.
        Vec3 westEnd = new Vec3(POS.getX() + 0.1, POS.getY() + 0.5, POS.getZ());
        assertEquals(List.of(), tipAfterTick(westEnd, Direction.NORTH));
        assertEquals(List.of(), tipAfterTick(eastEnd, Direction.EAST));

        // Nor without a wrench in hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertEquals(List.of(), tipAfterTick(eastEnd, Direction.NORTH));
    }
}
