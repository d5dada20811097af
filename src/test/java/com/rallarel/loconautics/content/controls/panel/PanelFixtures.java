/*
 * Helpers shared by the panel tests for setting up floor panels and clicking their slots, all
 * acting on one server level. player makes a fake player a little south of a block. use puts a
 * stack in the player's main hand and runs the game mode's use-on-block with a built hit result,
 * just as a right-click would. aim finds a point on the panel's top that PanelBlock resolves to a
 * given slot, and useOnSlot clicks there. placePanel lays stone, uses a part item on it and
 * returns the panel block entity above it. The slot helpers find parts by state or type rather
 * than assuming where placement put them.
 */
package com.rallarel.loconautics.content.controls.panel;

import static com.rallarel.loconautics.ItemUseFixtures.faceHit;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Floor panels placed by a player and the clicks on their slots, for the panel and panel packet tests. */
public final class PanelFixtures {
    /**
     * Every fixture and test works in this single level, so tests keep apart by using distinct
     * coordinates.
     */
    public static final ServerLevel LEVEL = TestServer.level();

    private PanelFixtures() {
    }

    /** A player standing south of near, looking north and down at it. */
    public static FakePlayer player(BlockPos near) {
        // The random UUID makes each call a distinct player, even though every one has the same
        // name.
        FakePlayer p = new FakePlayer(LEVEL, new GameProfile(UUID.randomUUID(), "driver"));
        p.moveTo(near.getX() + 0.5, near.getY() + 1, near.getZ() + 2.5, 180f, 30f); // south of it, looking north
        return p;
    }

    /** The player right-clicks the given point of a block face with the stack in the main hand. */
    public static InteractionResult use(FakePlayer p, ItemStack stack, BlockPos pos, Vec3 at, Direction face) {
        // The stack goes into the main hand first, so the held item and the stack passed to
        // useItemOn are the same object, as in a real use.
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The last argument false marks the hit as on the block's face rather than inside the
        // block.
        return p.gameMode.useItemOn(p, LEVEL, stack, InteractionHand.MAIN_HAND, new BlockHitResult(at, face, pos, false));
    }

    /** The player right-clicks the centre of a block face with the stack in the main hand. */
    public static InteractionResult use(FakePlayer p, ItemStack stack, BlockPos pos, Direction face) {
        return use(p, stack, pos, faceHit(pos, face).getLocation(), face);
    }

    /** The player right-clicks the top of the floor panel at {@code panel} where it lands in the given slot. */
    public static InteractionResult useOnSlot(FakePlayer p, ItemStack stack, BlockPos panel, PanelSlot slot) {
        return use(p, stack, panel, aim(panel, slot), Direction.UP);
    }

    /** A point on top of the floor panel at {@code panel} that lands in the given slot. */
    public static Vec3 aim(BlockPos panel, PanelSlot slot) {
        // Four sample points are tried, at the quarter marks 0.25 and 0.75 in x and z (one per
        // quadrant), each at 2/16 above the block's base. The first point that PanelBlock maps to
        // the slot is returned, and a slot that none of them reaches fails the test.
        for (double x : new double[]{0.25, 0.75})
            for (double z : new double[]{0.25, 0.75}) {
                Vec3 at = new Vec3(panel.getX() + x, panel.getY() + 2 / 16.0, panel.getZ() + z);
                if (PanelBlock.getTargetedSlot(panel, LEVEL.getBlockState(panel), at) == slot) return at;
            }
        throw new AssertionError("no point aims at " + slot);
    }

    /** The slot of the one part on a panel that holds one. */
    public static PanelSlot onlyFilledSlot(PanelBlockEntity panel) {
        // The first filled slot in slots() order is returned, so a panel with several parts does
        // not fail here.
        for (PanelSlot slot : panel.slots()) if (panel.hasPart(slot)) return slot;
        throw new AssertionError("empty panel");
    }

    /** The first slot whose part is of the given type. */
    public static PanelSlot slotOf(PanelBlockEntity panel, Class<?> type) {
        // An empty slot's part fails Class.isInstance (false for null), so only filled slots can
        // match.
        for (PanelSlot slot : panel.slots()) if (type.isInstance(panel.getPart(slot))) return slot;
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The corner slot across from the given one: BOTTOM_RIGHT for TOP_LEFT, TOP_LEFT for any other. */
    public static PanelSlot otherSlot(PanelSlot slot) {
        return slot == PanelSlot.TOP_LEFT ? PanelSlot.BOTTOM_RIGHT : PanelSlot.TOP_LEFT;
    }

    /** A part of the item, bound by a use on the top of the block at target, then placed as a floor panel on stone at {@code floor}. */
    public static PanelBlockEntity placeBoundPanel(FakePlayer p, BlockPos floor, Item part, BlockPos target) {
        ItemStack stack = new ItemStack(part);
        // Using the item on top of the target binds this same stack object, which is then placed
        // as the panel.
        use(p, stack, target, Direction.UP);
        return placePanel(p, floor, stack);
    }

    /** Stone at {@code floor} with a floor panel on it, placed by the stack used off the centre of the stone's top. */
    public static PanelBlockEntity placePanel(FakePlayer p, BlockPos floor, ItemStack stack) {
        LEVEL.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        // The click lands at quarter (0.25, 0.25) of the stone's top, so the first part goes into
        // whichever slot that quarter maps to. Tests find that slot with onlyFilledSlot or slotOf
        // rather than naming it.
        use(p, stack, floor, new Vec3(floor.getX() + 0.25, floor.getY() + 1, floor.getZ() + 0.25), Direction.UP);
        return (PanelBlockEntity) LEVEL.getBlockEntity(floor.above());
    }
}
