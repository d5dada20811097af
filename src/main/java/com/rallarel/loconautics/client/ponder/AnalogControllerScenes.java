/*
 * Builds two Ponder scenes for the analog controller on a 5×5 plate, with the controller at its
 * centre. Both scenes start through open, reveal the controller, and then play timed texts and
 * control hints. intro drives the output by calling power again and again. power writes the Power
 * value into the block entity's saved data and sets its animation to the same fraction of
 * TOP_LEVEL. frequency opens a four-row GuiPonder panel and uses fill to drop two items into each
 * row in turn.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Scenes for the Analog Controller. {@link #intro} walks the basic right click control; {@link #frequency} opens the bind frequency interface to explain the four rows.
 */
public class AnalogControllerScenes {

    // Highest output level, and the ticks between steps while raising and while releasing.
    private static final int TOP_LEVEL = 15;
    /**
     * These are only the pauses after each power call. A full climb from 1 to 15 takes 15 × 20 =
     * 300 ticks, and the drop from 14 to 0 takes 15 × 16 = 240 ticks.
     */
    private static final int RAISE_TICKS = 20;
    private static final int RELEASE_TICKS = 16;

    /**
     * This is the middle column of the 5-wide plate that open lays out (x and z from 0 to 4), one
     * block above it. Every text, hint and block-entity change in both scenes targets this one
     * position.
     */
    private static final BlockPos CONTROLLER = new BlockPos(2, 1, 2);

    /**
     * Each text is followed by an idle about ten ticks longer than its display time, so one
     * message ends before the next keyframe. The raise and release loops start while their texts
     * are still showing.
     */
    public static void intro(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = open(scene, "analog_controller_intro", "Driving with Analog Controllers");
        builder.world().showSection(util.select().position(CONTROLLER), Direction.DOWN);
        builder.idle(15);

        builder.overlay().showText(70)
                .text("Analog Controllers send throttle and steering over Redstone Link frequencies")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONTROLLER));
        builder.idle(80);

        // Right click it to take control.
        builder.overlay().showControls(util.vector().topOf(CONTROLLER), Pointing.DOWN, 30).rightClick();
        builder.idle(10);

        builder.overlay().showText(60)
                .text("Right click one to take control of it")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONTROLLER));
        builder.idle(70);

        // Holding forward raises the output one step every 20 ticks, up to the ceiling.
        builder.overlay().showText(70)
                .text("Holding forward raises the output one level at a time")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONTROLLER));
        // The loop makes fifteen passes, for levels 1 to 15. The last pass writes TOP_LEVEL
        // itself, which power turns into an animation fraction of 1.0.
        for (int level = 1; level <= TOP_LEVEL; level++) {
            power(builder, util, level);
            builder.idle(RAISE_TICKS);
        }
        builder.idle(10);

        // Letting go steps it back down every 16 ticks, down to nothing.
        builder.overlay().showText(60)
                .text("Letting go steps the output back down")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONTROLLER));
        // It starts one below TOP_LEVEL because the raise loop left the block at 15. It ends by
        // writing 0, so the output is at rest before the sprint step.
        for (int level = TOP_LEVEL - 1; level >= 0; level--) {
            power(builder, util, level);
            builder.idle(RELEASE_TICKS);
        }
        builder.idle(10);

        // Sprinting locks the output where it is.
        power(builder, util, 8);
        builder.overlay().showText(70)
                .text("Sprint locks the output where it is")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONTROLLER));
        builder.idle(80);

        builder.overlay().showText(70)
                .text("The mouse wheel sets the highest level the output can reach")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONTROLLER));
        builder.idle(80);
    }

    /**
     * The four row labels are passed when the panel is created, but the panel only appears at
     * gui.show, 55 ticks after the sneak-click text. Each row then takes 90 ticks to mark, explain
     * and fill before the panel closes.
     */
    public static void frequency(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = open(scene, "analog_controller_frequency", "Binding Analog Controllers to Redstone Links");
        builder.world().showSection(util.select().position(CONTROLLER), Direction.DOWN);
        builder.idle(20);

        GuiPonder.Panel gui = GuiPonder.open(builder, GuiPonder.FOUR_ROWS,
                Component.translatable("gui.loconautics.bind_frequency.speed"),
                Component.translatable("gui.loconautics.bind_frequency.direction"),
                Component.translatable("gui.loconautics.bind_frequency.left"),
                Component.translatable("gui.loconautics.bind_frequency.right"));
        builder.overlay().showControls(util.vector().topOf(CONTROLLER), Pointing.DOWN, 30).rightClick().whileSneaking();
        builder.idle(10);
        builder.overlay().showText(50)
                .text("Sneak and Right click it to open its Interface")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONTROLLER));
        builder.idle(55);
        gui.show(builder);
        builder.idle(20);

        gui.mark(builder, 0);
        builder.overlay().showText(80)
                .text("The Speed row is the frequency sent while driving forward")
                .attachKeyFrame()
                .placeNearTarget();
        fill(builder, gui, 0, Items.GOLD_INGOT, Items.REDSTONE);

        gui.mark(builder, 1);
        builder.overlay().showText(80)
                .text("The Direction row is the one sent while driving backward")
                .attachKeyFrame()
                .placeNearTarget();
        fill(builder, gui, 1, Items.IRON_INGOT, Items.LAPIS_LAZULI);

        gui.mark(builder, 2);
        builder.overlay().showText(80)
                .text("The Left row is the frequency sent while steering left")
                .attachKeyFrame()
                .placeNearTarget();
        fill(builder, gui, 2, Items.COPPER_INGOT, Items.EMERALD);

        gui.mark(builder, 3);
        builder.overlay().showText(80)
                .text("The Right row is the frequency sent while steering right")
                .attachKeyFrame()
                .placeNearTarget();
        fill(builder, gui, 3, Items.QUARTZ, Items.AMETHYST_SHARD);

        gui.mark(builder, -1);
        gui.hide(builder);
        builder.idle(15);
    }

    /**
     * Each row owns two neighbouring slots, row × 2 and row × 2 + 1, so row 3 gets slots 6 and 7.
     * The waits add up to 20 + 20 + 50 = 90 ticks, which outlasts the 80-tick text shown before
     * each call.
     */
    private static void fill(CreateSceneBuilder builder, GuiPonder.Panel gui, int row, Item first, Item second) {
        builder.idle(20);
        gui.put(builder, row * 2, new ItemStack(first));
        builder.idle(20);
        gui.put(builder, row * 2 + 1, new ItemStack(second));
        builder.idle(50);
    }

    /** Writes the output level the block entity emits, and snaps its animation to match. */
    private static void power(CreateSceneBuilder builder, SceneBuildingUtil util, int level) {
        // Both changes target the block at CONTROLLER. They are two separate scene instructions
        // that run in this order: first the saved-data write, then the direct animation change.
        builder.world().modifyBlockEntityNBT(util.select().position(CONTROLLER), AnalogControllerBlockEntity.class,
                tag -> tag.putInt("Power", level));
        // The double cast matters, because integer division would give 0 for every level below 15.
        // As written, level 8 gives 8 / 15 ≈ 0.53 and level 15 gives 1.0.
        builder.world().modifyBlockEntity(CONTROLLER, AnalogControllerBlockEntity.class,
                be -> be.animSpeed.startWithValue(level / (double) TOP_LEVEL));
    }

    /**
     * The plate starts at offset 0,0 and is 5 wide, which sets the grid that CONTROLLER sits in.
     * The 5-tick idle comes before the caller reveals anything.
     */
    private static CreateSceneBuilder open(SceneBuilder scene, String id, String title) {
        CreateSceneBuilder builder = new CreateSceneBuilder(scene);
        builder.title(id, title);
        builder.configureBasePlate(0, 0, 5);
        builder.showBasePlate();
        builder.idle(5);
        return builder;
    }
}
