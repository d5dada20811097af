/*
 * Holds three Ponder scenes, each opening with the same title, 5 by 5 base plate and 5-tick pause.
 * fire shows a Firebox raised on a row of supports with Bodies beside it, and walks through fuel,
 * lighting, putting out and doors. It is the only scene here that changes block state, flipping
 * the Firebox's LIT flag on and off. row drops three Fireboxes with their supports in a line along
 * z, and stoker drops a Stoker with a Firebox on top. Both explain themselves through text,
 * outlines and control hints alone. Each text runs 60 or 70 ticks and the idle after it is 10
 * ticks longer, leaving a short gap before the next step.
 */
package com.rallarel.loconautics.client.ponder;

import com.simibubi.create.AllItems;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Lighting, joining and stoking a Firebox. */
public class FireboxScenes {

    /**
     * The Firebox at x=1 and the Bodies at x=2 to 4 share y=2 and rest on a support row at y=1
     * that spans x=1 to 4.
     */
    private static final BlockPos FIREBOX = new BlockPos(1, 2, 2);
    private static final BlockPos BODY_FROM = new BlockPos(2, 2, 2);
    private static final BlockPos BODY_TO = new BlockPos(4, 2, 2);
    private static final BlockPos LEGS_FROM = new BlockPos(1, 1, 2);
    private static final BlockPos LEGS_TO = new BlockPos(4, 1, 2);

    public static void fire(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("firebox_fire", "Lighting Fireboxes");
        scene.configureBasePlate(0, 0, 5);
        scene.showBasePlate();
        scene.idle(5);

        // Supports and Firebox appear in the same tick, and the Bodies follow 5 ticks later.
        scene.world().showSection(util.select().fromTo(LEGS_FROM, LEGS_TO), Direction.DOWN);
        scene.world().showSection(util.select().position(FIREBOX), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().fromTo(BODY_FROM, BODY_TO), Direction.DOWN);
        scene.idle(20);
        // The Firebox's west face; every hint and text in this scene points at it.
        var door = util.vector().blockSurface(FIREBOX, Direction.WEST);
        scene.overlay().showText(60)
                .text("A Firebox burns fuel to heat the Boiler it is part of")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(door);
        scene.idle(70);
        scene.overlay().showControls(door, Pointing.RIGHT, 30).rightClick()
                .withItem(new ItemStack(Items.COAL));
        scene.idle(10);
        scene.overlay().showText(60)
                .text("Right click with fuel to load it into the Firebox")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(door);
        scene.idle(70);

        scene.overlay().showControls(door, Pointing.RIGHT, 30).rightClick()
                .withItem(new ItemStack(Items.FLINT_AND_STEEL));
        scene.idle(10);
        // Only the LIT property changes here, and the shovel step further down sets it back to
        // false.
        scene.world().modifyBlocks(util.select().position(FIREBOX),
                state -> state.setValue(BlockStateProperties.LIT, true), false);
        scene.overlay().showText(70)
                .text("An Igniter such as Flint and Steel lights it once the Boiler is built")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(door);
        scene.idle(80);
        scene.overlay().showControls(door, Pointing.RIGHT, 30).rightClick()
                .withItem(new ItemStack(Items.IRON_SHOVEL));
        scene.idle(10);
        scene.world().modifyBlocks(util.select().position(FIREBOX),
                state -> state.setValue(BlockStateProperties.LIT, false), false);
        scene.overlay().showText(60)
                .text("Using a Shovel puts the fire out")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(door);
        scene.idle(70);
        // No item is attached, so the hint shows a right click with an empty hand.
        scene.overlay().showControls(door, Pointing.RIGHT, 30).rightClick();
        scene.idle(10);
        scene.overlay().showText(70)
                .text("An empty hand swings its doors, open doors let the fumes out")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(door);
        scene.idle(80);
    }

    public static void row(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("firebox_row", "Joining Fireboxes");
        scene.configureBasePlate(0, 0, 5);
        scene.showBasePlate();
        scene.idle(5);

        // The three Fireboxes stand at x=2, y=2 on z=1, 2 and 3, each over a support one block
        // lower.
        var first = new BlockPos(2, 2, 1);
        var second = new BlockPos(2, 2, 2);
        var third = new BlockPos(2, 2, 3);
        // The middle Firebox's west face, used as the anchor for most texts and hints in this
        // scene.
        var door = util.vector().blockSurface(second, Direction.WEST);

        // fromTo from the block below up to the Firebox selects a two-block column, so each
        // Firebox comes down together with its support.
        scene.world().showSection(util.select().fromTo(new BlockPos(2, 1, 1), first), Direction.DOWN);
        scene.idle(15);

        scene.world().showSection(util.select().fromTo(new BlockPos(2, 1, 2), second), Direction.DOWN);
        // After a 15-tick pause following the first, the second and third columns appear 5 ticks
        // apart.
        scene.idle(5);

        scene.world().showSection(util.select().fromTo(new BlockPos(2, 1, 3), third), Direction.DOWN);
        scene.idle(15);
        scene.overlay().showText(60)
                .text("Fireboxes placed side by side join into one big Firebox")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(door);
        scene.idle(70);
        scene.overlay().showText(60)
                .text("Every Firebox in the group adds a fuel slot")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(door);
        scene.idle(70);
        scene.overlay().showControls(door, Pointing.RIGHT, 40)
                .rightClick()
                .withItem(AllItems.WRENCH.asStack());
        scene.idle(10);
        scene.overlay().showText(60)
                .text("Using a Wrench on a side turns the door to face it")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(door);
        scene.idle(70);
        // fromTo(first, third) spans z=1 to 3, so the outline wraps all three Fireboxes as one
        // group.
        scene.overlay().showOutline(PonderPalette.GREEN, "group", util.select().fromTo(first, third), 70);
        scene.overlay().showText(70)
                .text("A group holds up to 3 Fireboxes in a straight line")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(second));
        scene.idle(80);
    }

    /** A stoker under the Firebox: fill it from outside, it feeds up into the fire by itself. */
    public static void stoker(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("firebox_stoker", "Feeding Fireboxes with Stokers");
        scene.configureBasePlate(0, 0, 5);
        scene.showBasePlate();
        scene.idle(5);

        // The Stoker sits directly under the Firebox, one block lower at the same x and z.
        var stoker = new BlockPos(2, 1, 2);
        var firebox = new BlockPos(2, 2, 2);
        // The Stoker's west face, where the fuel hint and most of this scene's texts point.
        var side = util.vector().blockSurface(stoker, Direction.WEST);

        scene.world().showSection(util.select().position(stoker), Direction.DOWN);
        scene.idle(5);

        scene.world().showSection(util.select().position(firebox), Direction.DOWN);
        scene.idle(20);
        scene.overlay().showText(60)
                .text("A Firebox Stoker under a Firebox feeds it fuel automatically")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(side);
        scene.idle(70);
        scene.overlay().showControls(side, Pointing.RIGHT, 30).rightClick()
                .withItem(new ItemStack(Items.COAL));
        scene.idle(10);
        scene.overlay().showText(60)
                .text("Right click it with fuel to fill its 9 slots")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(side);
        scene.idle(70);
        // The outline draws attention up to the Firebox, while the text beside it points at the
        // Firebox's west face.
        scene.overlay().showOutline(PonderPalette.GREEN, "feed", util.select().position(firebox), 60);
        scene.overlay().showText(60)
                .text("It passes one item up to the Firebox every half second")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().blockSurface(firebox, Direction.WEST));
        scene.idle(70);
        // The last text returns to the Stoker's side.
        scene.overlay().showText(60)
                .text("Automation can insert fuel but never take it out")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(side);
        scene.idle(70);
    }
}
