/*
 * Builds three Ponder scenes for the boiler bogey on a 7×7 plate. Each scene starts through open
 * and reveals a seven-block track, then the bogey on the middle of it. wheels plays click hints
 * and calls setWheels after each, so the TrainWheels count in the bogey's BogeyData data rises to
 * 4 and falls back to 1. control opens a four-row GuiPonder panel and fills each row's two slots
 * through fill. boiler reveals the firebox and bodies above the bogey, lights the firebox, and
 * explains steam use through timed texts.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.content.boiler.bogey.BoilerBogeyBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllItems;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Scenes for the Boiler Bogey: its wheel pairs, its driving interface, and the steam pool it drives from.
 */
public class BoilerBogeyScenes {

    /**
     * TRACK_FROM to TRACK_TO covers x 0 to 6 along z = 3, which is the full width of the 7-wide
     * plate. BOGEY rests one block above it, at the middle column x = 3.
     */
    private static final BlockPos TRACK_FROM = new BlockPos(0, 1, 3);
    private static final BlockPos TRACK_TO = new BlockPos(6, 1, 3);
    private static final BlockPos BOGEY = new BlockPos(3, 2, 3);
    /**
     * FIREBOX sits one block up and one west of the bogey. BODY_FROM to BODY_TO continues east
     * from it along the same row, so fromTo(FIREBOX, BODY_TO) selects the firebox and all three
     * bodies as one section.
     */
    private static final BlockPos FIREBOX = new BlockPos(2, 3, 3);
    private static final BlockPos BODY_FROM = new BlockPos(3, 3, 3);
    private static final BlockPos BODY_TO = new BlockPos(5, 3, 3);

    /**
     * The track and the bogey are shown as two sections, 5 ticks apart, so the bogey drops onto
     * track that is already in place.
     */
    public static void wheels(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = open(scene, "bogey_wheels", "Fitting Wheels to Boiler Bogeys");
        builder.world().showSection(util.select().fromTo(TRACK_FROM, TRACK_TO), Direction.DOWN);
        builder.idle(5);
        builder.world().showSection(util.select().position(BOGEY), Direction.DOWN);
        builder.idle(25);

        builder.overlay().showText(60)
                .text("Boiler Bogeys roll along Track on a single pair of wheels")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(BOGEY));
        builder.idle(70);

        builder.overlay().showText(70)
                .text("Right click with Train Wheels to fit up to 4 pairs")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(BOGEY));
        // Runs for counts 2, 3 and 4. Each pass plays the click hint, waits 10 ticks, then writes
        // the new count, so the number changes just after the shown click. Three passes of 30
        // ticks bring it up to the cap of 4 named in the text.
        for (int count = 2; count <= 4; count++) {
            builder.overlay().showControls(util.vector().topOf(BOGEY), Pointing.DOWN, 20).rightClick()
                    .withItem(new ItemStack(LoconauticsRegistries.TRAIN_WHEEL.get()));
            builder.idle(10);
            setWheels(builder, util, count);
            builder.idle(20);
        }

        builder.idle(20);
        builder.overlay().showText(70)
                .text("Every pair after the first adds pull and draws more steam")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(BOGEY));
        builder.idle(80);

        builder.overlay().showText(70)
                .text("Sneak and Right click with a Wrench to take a pair off")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(BOGEY));
        // Counts down 3, 2, 1 from the 4 left by the first loop, so the scene ends with one pair
        // fitted.
        for (int count = 3; count >= 1; count--) {
            builder.overlay().showControls(util.vector().topOf(BOGEY), Pointing.DOWN, 20).rightClick().whileSneaking()
                    .withItem(new ItemStack(AllItems.WRENCH.get()));
            builder.idle(10);
            setWheels(builder, util, count);
            builder.idle(20);
        }

        builder.idle(30);
    }

    /**
     * Uses the same panel labels, slot layout and 90-tick row timing as the analog controller's
     * frequency scene. Here the hint is a plain right click instead of a sneaking one.
     */
    public static void control(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = open(scene, "bogey_control", "Driving Boiler Bogeys");
        builder.world().showSection(util.select().fromTo(TRACK_FROM, TRACK_TO), Direction.DOWN);
        builder.idle(5);
        builder.world().showSection(util.select().position(BOGEY), Direction.DOWN);
        builder.idle(20);

        GuiPonder.Panel gui = GuiPonder.open(builder, GuiPonder.FOUR_ROWS,
                Component.translatable("gui.loconautics.bind_frequency.speed"),
                Component.translatable("gui.loconautics.bind_frequency.direction"),
                Component.translatable("gui.loconautics.bind_frequency.left"),
                Component.translatable("gui.loconautics.bind_frequency.right"));
        builder.overlay().showControls(util.vector().topOf(BOGEY), Pointing.DOWN, 30).rightClick();
        builder.idle(10);
        builder.overlay().showText(50)
                .text("Right click it with empty hands to open its Interface")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(BOGEY));
        builder.idle(55);
        gui.show(builder);
        builder.idle(20);

        gui.mark(builder, 0);
        builder.overlay().showText(80)
                .text("The strength of the Speed signal sets the throttle")
                .attachKeyFrame()
                .placeNearTarget();
        fill(builder, gui, 0, Items.GOLD_INGOT, Items.REDSTONE);

        gui.mark(builder, 1);
        builder.overlay().showText(80)
                .text("A signal on the Direction row makes it reverse")
                .attachKeyFrame()
                .placeNearTarget();
        fill(builder, gui, 1, Items.IRON_INGOT, Items.LAPIS_LAZULI);

        gui.mark(builder, 2);
        builder.overlay().showText(80)
                .text("The Left row steers the bogey to the left")
                .attachKeyFrame()
                .placeNearTarget();
        fill(builder, gui, 2, Items.COPPER_INGOT, Items.EMERALD);

        gui.mark(builder, 3);
        builder.overlay().showText(80)
                .text("The Right row steers the bogey to the right")
                .attachKeyFrame()
                .placeNearTarget();
        fill(builder, gui, 3, Items.QUARTZ, Items.AMETHYST_SHARD);

        gui.mark(builder, -1);
        gui.hide(builder);
        builder.idle(15);
    }

    /**
     * The blocks are revealed in three stages: track, then bogey, then the firebox and body row.
     * Each stage appears before the text that points at it.
     */
    public static void boiler(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = open(scene, "bogey_boiler", "Boiler Bogeys and the Steam Pool");
        builder.world().showSection(util.select().fromTo(TRACK_FROM, TRACK_TO), Direction.DOWN);
        builder.idle(5);
        builder.world().showSection(util.select().position(BOGEY), Direction.DOWN);
        builder.idle(20);

        builder.world().showSection(util.select().fromTo(FIREBOX, BODY_TO), Direction.DOWN);
        builder.idle(25);
        builder.overlay().showText(60)
                .text("A Firebox and Boiler Bodies above it make the Boiler that drives the bogey")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().blockSurface(BODY_FROM, Direction.WEST));
        builder.idle(70);

        // This changes only the LIT property of the firebox's block state. No fuel or steam is
        // simulated; the texts after it describe pressure while the firebox just looks lit.
        builder.world().modifyBlocks(util.select().position(FIREBOX),
                state -> state.setValue(BlockStateProperties.LIT, true), false);
        builder.idle(10);
        builder.overlay().showText(70)
                .text("It only drives while the Boiler holds steam pressure")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(BOGEY));
        builder.idle(80);

        builder.overlay().showText(70)
                .text("Driving takes steam from the Boiler pool, ahead of a Steam Takeoff")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(BOGEY));
        builder.idle(80);

        // The green outline is keyed "fuel" and lasts 70 ticks, the same as the text shown with
        // it.
        builder.overlay().showOutline(PonderPalette.GREEN, "fuel", util.select().position(FIREBOX), 70);
        builder.overlay().showText(70)
                .text("The more of the pool it uses, the more fuel and water the Boiler consumes")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().blockSurface(FIREBOX, Direction.WEST));
        builder.idle(80);

        builder.overlay().showText(70)
                .text("More wheel pairs and a heavier train use more of the pool")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(BOGEY));
        builder.idle(80);

        builder.overlay().showText(70)
                .text("Asking for more than the pool holds stops the bogey completely")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(BOGEY));
        builder.idle(80);
    }

    /**
     * This matches the analog controller scenes except for the 7-wide plate, which lets the track
     * from x = 0 to 6 fill one whole row.
     */
    private static CreateSceneBuilder open(SceneBuilder scene, String id, String title) {
        CreateSceneBuilder builder = new CreateSceneBuilder(scene);
        builder.title(id, title);
        builder.configureBasePlate(0, 0, 7);
        builder.showBasePlate();
        builder.idle(5);
        return builder;
    }

    /**
     * Writes only the wheel count, inside the BogeyData compound of the bogey's saved data. The
     * click hints alone change no blocks, so every visible change in wheel count comes from this
     * call.
     */
    private static void setWheels(CreateSceneBuilder builder, SceneBuildingUtil util, int wheels) {
        builder.world().modifyBlockEntityNBT(util.select().position(BOGEY), BoilerBogeyBlockEntity.class,
                tag -> tag.getCompound("BogeyData").putInt("TrainWheels", wheels));
    }

    /**
     * Row r fills slots 2r and 2r + 1; for example, row 1 gets slots 2 and 3. The 90 ticks of
     * waiting outlast the 80-tick row text shown before each call.
     */
    private static void fill(CreateSceneBuilder builder, GuiPonder.Panel gui, int row, Item first, Item second) {
        builder.idle(20);
        gui.put(builder, row * 2, new ItemStack(first));
        builder.idle(20);
        gui.put(builder, row * 2 + 1, new ItemStack(second));
        builder.idle(50);
    }
}
