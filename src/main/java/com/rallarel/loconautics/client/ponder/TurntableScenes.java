/*
 * Builds the Ponder tutorial scenes for the turntable bearing, one public method per scene, each
 * wrapping the given SceneBuilder in a CreateSceneBuilder, laying out blocks and scripting text,
 * controls and motion on the scene's tick timeline. Every builder call is appended in order and
 * only idle calls advance time, so the placement of idles decides what plays together. Rotations
 * go through turn, startTurn and stopTurn, which turn a degree count and a duration into a kinetic
 * speed that spin pushes to a Drive's bearing, its block entity NBT and its cog chain, while
 * rotating the given sections. The small scenes share BEARING, BUTTON and SMALL_DRIVE through
 * helpers such as signal, powered and standing. The wide scenes set up their own bearing, legs and
 * trains.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.common.turntable.sequence.TurntableSpeedModifier;
import com.rallarel.loconautics.content.turntablebearing.TurntableBearingBlock;
import com.rallarel.loconautics.content.turntablebearing.TurntableBearingBlockEntity;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Has only static members; the scene methods share the position constants below and the private
 * helpers at the end.
 */
public class TurntableScenes {

    /**
     * Pairs a bearing position with the ordered cog positions that feed it, so spin can set
     * matching speeds on all of them; chain must hold at least one position because chain() reads
     * index 0.
     */
    private record Drive(BlockPos bearing, BlockPos... chain) {
    }

    /**
     * Duration of a 90 degree turn in the small scenes; startTurn turns 90 degrees over 30 ticks
     * into 90 / (0.3 * 30) = 10 rpm.
     */
    private static final int QUARTER_TICKS = 30;

    /**
     * Bearing of the 5 by 5 scenes; powered always writes to this block, so signal and powered
     * only fit those scenes.
     */
    private static final BlockPos BEARING = new BlockPos(2, 1, 2);
    /**
     * Block directly above BEARING, merged into the turning structure by assemble.
     */
    private static final BlockPos PLATE = new BlockPos(2, 2, 2);
    private static final BlockPos TOP_CELL = new BlockPos(2, 3, 2);
    /**
     * Button one block north of BEARING, toggled by signal and by the held press in trigger.
     */
    private static final BlockPos BUTTON = new BlockPos(2, 1, 1);
    /**
     * First cog of SMALL_DRIVE, one block east of BEARING.
     */
    private static final BlockPos SMALL_COG = new BlockPos(3, 1, 2);
    /**
     * Point on the north face of BEARING, 3/16 of a block above its bottom and nudged 1/50 in from
     * z 2, where the value panel hint is drawn.
     */
    private static final Vec3 VALUE_PANEL = new Vec3(2.5D, 1 + 3 / 16D, 2 + 1 / 50D);

    /**
     * The schedule platform spans x 0 to 8, so this bearing at x 4 sits under its middle and
     * serves as its pivot.
     */
    private static final BlockPos WIDE_BEARING = new BlockPos(4, 1, 2);
    /**
     * Bogeys four blocks apart at x 2 and x 6, so once the train is back at its unshifted position
     * its middle is x 4, right over WIDE_BEARING.
     */
    private static final BlockPos WIDE_BOGEY = new BlockPos(2, 5, 2);
    private static final BlockPos WIDE_BOGEY_FAR = new BlockPos(6, 5, 2);
    private static final BlockPos WIDE_BLAZE = new BlockPos(3, 6, 2);

    /**
     * Same layout as the WIDE set, moved one row north to z 1 for the diagonal scene.
     */
    private static final BlockPos DIAG_BEARING = new BlockPos(4, 1, 1);
    private static final BlockPos DIAG_BOGEY = new BlockPos(2, 5, 1);
    private static final BlockPos DIAG_BOGEY_FAR = new BlockPos(6, 5, 1);
    private static final BlockPos DIAG_BLAZE = new BlockPos(3, 6, 1);

    /**
     * Same position as WIDE_BEARING, which lets the signals scene drive it with FINAL_DRIVE, whose
     * bearing is that position.
     */
    private static final BlockPos SIGNAL_BEARING = new BlockPos(4, 1, 2);
    /**
     * Both signals sit at y 3 inside the columns (11, 1..4, 0) and (6, 1..4, 9) that the signals
     * scene reveals.
     */
    private static final BlockPos SIGNAL_EAST = new BlockPos(11, 3, 0);
    private static final BlockPos SIGNAL_SOUTH = new BlockPos(6, 3, 9);

    /**
     * Centre of the 23 by 23 yard plate; the yard platform spans x 7 to 15, so x 11 is its middle.
     */
    private static final BlockPos YARD_BEARING = new BlockPos(11, 1, 11);
    private static final BlockPos YARD_BLAZE = new BlockPos(12, 6, 11);
    /**
     * Each station sits at y 3 of a column that yard reveals at the end of one leg; south is the
     * one left free in the parking scene.
     */
    private static final BlockPos STATION_EAST = new BlockPos(22, 3, 8);
    private static final BlockPos STATION_NORTH = new BlockPos(14, 3, 0);
    private static final BlockPos STATION_SOUTH = new BlockPos(14, 3, 22);

    /**
     * Cog chains are listed from the cog next to the bearing outward; spin gives even indices the
     * negated speed and odd indices the speed itself.
     */
    private static final Drive SMALL_DRIVE = new Drive(BEARING, SMALL_COG, new BlockPos(4, 1, 3), new BlockPos(5, 0, 3));
    private static final Drive FINAL_DRIVE = new Drive(WIDE_BEARING, new BlockPos(3, 1, 2), new BlockPos(2, 1, 3), new BlockPos(2, 0, 3));
    private static final Drive DIAG_DRIVE = new Drive(DIAG_BEARING, new BlockPos(3, 1, 1), new BlockPos(2, 1, 2), new BlockPos(2, 0, 2));
    private static final Drive YARD_DRIVE = new Drive(YARD_BEARING, new BlockPos(10, 1, 11), new BlockPos(9, 1, 12), new BlockPos(9, 0, 12));

    private static final int DRIVE_IN = 6;
    /**
     * Drive-in time for the wide scenes; 60 ticks for a six block move.
     */
    private static final int DRIVE_TICKS = 60;
    private static final int EXIT = 8;

    /**
     * Introduces the bearing in steps: attachment hint, building and glueing the structure,
     * assembly, the speed cog, then two redstone-driven quarter turns.
     */
    public static void assembly(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = open(scene, "turntable_bearing_assembly", "Turning Tracks using Turntable Bearings");
        builder.world().showSection(util.select().position(BEARING), Direction.DOWN);
        builder.idle(20);

        builder.overlay().showText(80)
                .text("Turntable Bearings attach to the block in front of them")
                .attachKeyFrame()
                .placeNearTarget()
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().topOf(BEARING));
        // Unit cube at (2, 2, 2), the block right above BEARING, outlined green as the block the
        // bearing attaches to.
        AABB front = AABB.unitCubeFromLowerCorner(new Vec3(2, 2, 2));
        builder.overlay().chaseBoundingBoxOutline(PonderPalette.GREEN, front, front, 90);
        builder.idle(80);

        // Built as one independent section so later parts can be merged into it and rotated
        // together.
        ElementLink<WorldSectionElement> structure =
                builder.world().showIndependentSectionImmediately(util.select().position(2, 3, 2));
        // Zero ticks makes the one block drop instant, so the section appears already in place.
        builder.world().moveSection(structure, util.vector().of(0, -1, 0), 0);
        // Pivot is set on the x 2, z 2 column so the structure spins above the bearing rather than
        // around its own corner.
        builder.world().configureCenterOfRotation(structure, util.vector().centerOf(2, 3, 2));
        builder.world().showSectionAndMerge(util.select().position(2, 4, 2), Direction.DOWN, structure);
        builder.idle(10);
        // Arms on both sides of the centre column, x 0..1 and 3..4, are merged one row at a time
        // so they rotate with the rest.
        builder.world().showSectionAndMerge(
                util.select().fromTo(0, 3, 2, 1, 3, 2).add(
                        util.select().fromTo(3, 3, 2, 4, 3, 2)),
                Direction.DOWN, structure);
        builder.idle(10);
        builder.world().showSectionAndMerge(
                util.select().fromTo(0, 4, 2, 1, 4, 2).add(
                        util.select().fromTo(3, 4, 2, 4, 4, 2)),
                Direction.DOWN, structure);
        builder.idle(15);

        builder.overlay().showControls(util.vector().centerOf(4, 2, 2), Pointing.RIGHT, 40)
                .withItem(AllItems.SUPER_GLUE.asStack())
                .rightClick();
        builder.idle(5);
        // Outline starts on the single glued end block at (4, 2, 2).
        AABB end = new AABB(util.grid().at(4, 2, 2));
        // Using the same box as key and as shape for one tick registers the outline, so the next
        // call grows that same outline instead of drawing a second one.
        builder.overlay().chaseBoundingBoxOutline(PonderPalette.OUTPUT, end, end, 1);
        // expandTowards(-4, 1, 0) stretches the box from x 4..5 to x 0..5 and y 2..3 to y 2..4,
        // covering the whole glued area over 80 ticks.
        builder.overlay().chaseBoundingBoxOutline(PonderPalette.OUTPUT, end, end.expandTowards(-4, 1, 0), 80);
        builder.idle(10);
        builder.overlay().showText(70)
                .text("Use Super Glue to select the blocks that will turn with it")
                .attachKeyFrame()
                .placeNearTarget()
                .colored(PonderPalette.OUTPUT)
                .pointAt(util.vector().centerOf(0, 2, 2));
        builder.idle(90);

        // The right-click hint runs 7 ticks before assemble changes the block, so the click
        // appears to cause it.
        builder.overlay().showControls(util.vector().blockSurface(BEARING, Direction.NORTH), Pointing.DOWN, 40)
                .rightClick();
        builder.idle(7);
        // Must come after the structure link exists, because assemble merges PLATE into it.
        assemble(builder, util, structure);
        builder.overlay().showText(70)
                .text("Right click the bearing to assemble them")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().blockSurface(BEARING, Direction.NORTH));
        builder.idle(80);

        // Cogs are revealed sliding in from the east side, as the selection built by chain.
        builder.world().showSection(chain(util, SMALL_DRIVE), Direction.WEST);
        builder.idle(10);
        builder.overlay().showText(70)
                .text("A cogwheel beside the bearing sets how fast it turns")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(SMALL_COG));
        builder.idle(80);

        builder.world().showSection(util.select().position(BUTTON), Direction.EAST);
        builder.idle(15);
        // signal takes 12 ticks in all; the quarter turn starts only after the button is released
        // again.
        signal(builder, util);
        turn(builder, util, 90, QUARTER_TICKS, structure);
        builder.overlay().showText(70)
                .text("Each Redstone pulse turns it by a set angle")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(BUTTON));
        builder.idle(80);

        // Second pulse adds another 90 degrees, leaving the structure turned 180 degrees from the
        // start.
        signal(builder, util);
        turn(builder, util, 90, QUARTER_TICKS, structure);
        builder.overlay().showText(60)
                .text("It holds that angle until the next pulse")
                .placeNearTarget()
                .pointAt(util.vector().topOf(PLATE));
        builder.idle(70);
    }

    /**
     * Shows the programming interface with a five entry list, explains each entry, then plays the
     * list back against the world with matching timings.
     */
    public static void instructions(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = open(scene, "turntable_bearing_instructions", "Programming Turntable Bearings");
        ElementLink<WorldSectionElement> structure = standing(builder, util);
        builder.idle(20);

        // Opened before the sneak-click hint; only show, mark, dock and hide are called on it
        // later in this method.
        TurntableGui gui = TurntableGui.open();
        builder.overlay().showControls(util.vector().blockSurface(BEARING, Direction.NORTH), Pointing.DOWN, 30)
                .rightClick()
                .whileSneaking();
        builder.idle(10);
        builder.overlay().showText(50)
                .text("Sneak and Right click it to open its Interface")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().blockSurface(BEARING, Direction.NORTH));
        builder.idle(55);

        // Entries are indexed 0 to 4 in this order, and the mark calls below refer to them by
        // those indices.
        gui.show(builder,
                TurntableGui.turn(90, TurntableSpeedModifier.FORWARD),
                TurntableGui.delay(40),
                TurntableGui.await(),
                TurntableGui.turn(45, TurntableSpeedModifier.BACK_FAST),
                TurntableGui.end());
        builder.idle(20);

        // Index 0 is the 90 degree forward turn.
        gui.mark(builder, 0);
        builder.overlay().showText(80)
                .text("Turn rotates the structure by an exact angle, up to a full circle")
                .attachKeyFrame()
                .placeNearTarget();
        builder.idle(90);

        // Index 3 is the 45 degree BACK_FAST turn, explained here before the delay and await
        // entries.
        gui.mark(builder, 3);
        builder.overlay().showText(80)
                .text("The arrows next to an angle set the direction and double the speed")
                .attachKeyFrame()
                .placeNearTarget();
        builder.idle(90);

        gui.mark(builder, 1);
        builder.overlay().showText(70)
                .text("Delay holds it still for a set time")
                .attachKeyFrame()
                .placeNearTarget();
        builder.idle(80);

        gui.mark(builder, 2);
        builder.overlay().showText(80)
                .text("Await pauses the list until the next Redstone signal")
                .attachKeyFrame()
                .placeNearTarget();
        builder.idle(90);
        gui.dock(builder);
        builder.idle(25);

        // Playback: each entry is marked as its effect happens in the world.
        signal(builder, util);
        gui.mark(builder, 0);
        turn(builder, util, 90, QUARTER_TICKS, structure);
        gui.mark(builder, 1);
        // 40 ticks of stillness match the delay(40) entry marked just before.
        builder.idle(40);

        // Await holds the list, so nothing moves until the next signal below.
        gui.mark(builder, 2);
        builder.idle(45);
        signal(builder, util);
        gui.mark(builder, 3);
        // BACK_FAST is shown as a negative turn in 8 ticks, giving 45 / (0.3 * 8) = 18.75 rpm,
        // nearly twice the 10 rpm of the forward quarter turn.
        turn(builder, util, -45, 8, structure);
        gui.mark(builder, 4);
        builder.overlay().showText(80)
                .text("The list stops at End and starts over on the next signal")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(PLATE));
        builder.idle(90);

        // Index -1 is passed before the list is hidden, as at the end of the schedule scene.
        gui.mark(builder, -1);
        gui.hide(builder);
        builder.idle(15);
    }

    /**
     * Walks through the trigger modes set on the value panel: a single pulse, a held signal that
     * repeats the list, and alternating direction.
     */
    public static void trigger(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = open(scene, "turntable_bearing_trigger", "Triggering Turntable Bearings");
        ElementLink<WorldSectionElement> structure = standing(builder, util);
        builder.idle(20);

        // Scroll and value-slot hints run 80 ticks beside this text; the idle after them lets all
        // three finish.
        builder.overlay().showText(80)
                .text("This behavior can be configured using the value panel")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(VALUE_PANEL);
        builder.overlay().showControls(VALUE_PANEL, Pointing.DOWN, 80).scroll();
        builder.overlay().showFilterSlotInput(VALUE_PANEL, Direction.UP, 80);
        builder.idle(90);

        signal(builder, util);
        turn(builder, util, 90, QUARTER_TICKS, structure);
        builder.overlay().showText(70)
                .text("Pulse runs the list once for each signal")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(BUTTON));
        builder.idle(80);

        // Same press as signal, but the power is left on to show a held signal.
        builder.overlay().showControls(util.vector().centerOf(BUTTON).add(0, -0.4, 0), Pointing.DOWN, 30)
                .rightClick();
        builder.idle(7);
        builder.world().toggleRedstonePower(util.select().position(BUTTON));
        // Marks the bearing as powered for as long as the button stays on.
        powered(builder, util, true);
        builder.effects().indicateRedstone(BUTTON);
        builder.overlay().showText(80)
                .text("Repeat While Powered starts the list again until the signal ends")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(PLATE));
        // Three quarter turns of 30 ticks with 5 ticks between, 105 ticks in all while the button
        // stays powered.
        for (int quarter = 0; quarter < 3; quarter++) {
            turn(builder, util, 90, QUARTER_TICKS, structure);
            builder.idle(5);
        }
        // Releasing the button and clearing POWERED ends the repeat after the third quarter.
        builder.world().toggleRedstonePower(util.select().position(BUTTON));
        powered(builder, util, false);
        builder.idle(20);

        // Two pulses with opposite turn signs, +90 then -90, bring the structure back to the angle
        // it had before them.
        signal(builder, util);
        turn(builder, util, 90, QUARTER_TICKS, structure);
        builder.overlay().showText(70)
                .text("Alternate Direction flips the turn with every signal")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(PLATE));
        builder.idle(30);
        signal(builder, util);
        turn(builder, util, -90, QUARTER_TICKS, structure);
        builder.idle(50);
    }

    /**
     * Shows the Schedule instruction and a train being turned from the east leg to the south leg
     * and the plate turning back afterwards.
     */
    public static void schedule(SceneBuilder scene, SceneBuildingUtil util) {
        // Builds its own 17 wide base plate and sets the title first; the scale is fixed at 0.5
        // here rather than the 0.55 that wide gives a 17 plate.
        CreateSceneBuilder builder = new CreateSceneBuilder(scene);
        builder.title("turntable_bearing_schedule", "Scheduling Turntable Bearings");
        builder.configureBasePlate(0, 0, 17);
        builder.scaleSceneView(0.5f);
        builder.setSceneOffsetY(-1);
        builder.showBasePlate();
        builder.idle(5);

        builder.world().showSection(util.select().position(WIDE_BEARING), Direction.DOWN);
        builder.world().showSection(chain(util, FINAL_DRIVE), Direction.WEST);
        // Platform x 0..8 is shown at once and lowered one block, then pivoted on WIDE_BEARING,
        // which lies under its middle.
        ElementLink<WorldSectionElement> platform =
                builder.world().showIndependentSectionImmediately(util.select().fromTo(0, 2, 2, 8, 4, 2));
        builder.world().moveSection(platform, util.vector().of(0, -1, 0), 0);
        builder.world().configureCenterOfRotation(platform, util.vector().centerOf(WIDE_BEARING));
        // The bearing is set to its assembled state directly, since this scene starts with the
        // structure already built.
        builder.world().modifyBlocks(util.select().position(WIDE_BEARING),
                state -> state.setValue(TurntableBearingBlock.ASSEMBLED, true), false);
        builder.idle(10);

        // East leg along z 2 and south leg along x 4, which the platform meets after a 90 degree
        // turn.
        builder.world().showSection(util.select().fromTo(9, 1, 2, 16, 3, 2), Direction.WEST);
        builder.world().showSection(util.select().fromTo(4, 1, 7, 4, 3, 14), Direction.NORTH);
        builder.idle(20);

        TurntableGui gui = TurntableGui.open();
        builder.overlay().showControls(util.vector().blockSurface(WIDE_BEARING, Direction.NORTH), Pointing.DOWN, 30)
                .rightClick()
                .whileSneaking();
        builder.idle(40);

        gui.show(builder, TurntableGui.schedule());
        builder.idle(20);

        gui.mark(builder, 0);
        builder.overlay().showText(90)
                .text("Setting the first instruction to Schedule lets Train Schedules turn the structure")
                .attachKeyFrame()
                .placeNearTarget();
        builder.idle(100);
        gui.mark(builder, -1);
        gui.hide(builder);
        builder.idle(15);

        builder.overlay().showText(80)
                .text("Rails on it meet the rails of the legs around it")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(4, 3, 2)));
        builder.idle(90);

        // Train is both bogey rows from x 2 to x 6, the block at (2, 6, 2) and the blaze, as one
        // section.
        ElementLink<WorldSectionElement> train =
                builder.world().showIndependentSectionImmediately(util.select()
                        .fromTo(WIDE_BOGEY, WIDE_BOGEY_FAR)
                        .add(util.select().position(2, 6, 2))
                        .add(util.select().position(WIDE_BLAZE)));
        // Shifted six blocks east and one down at once, so it starts out on the east leg.
        builder.world().moveSection(train, util.vector().of(6, -1, 0), 0);
        // Pivot is given as the bearing centre so the train turns together with the platform after
        // it drives in.
        builder.world().configureCenterOfRotation(train, util.vector().centerOf(WIDE_BEARING));
        // Heat level is set before the conductor is shown, the same order awake uses.
        builder.world().modifyBlocks(util.select().position(WIDE_BLAZE),
                state -> state.setValue(BlazeBurnerBlock.HEAT_LEVEL, BlazeBurnerBlock.HeatLevel.FADING), false);
        builder.idle(20);

        // Adds the section's (6, -1, 0) shift to the blaze's block position so the hint lands on
        // where the blaze is drawn.
        builder.overlay().showControls(util.vector().topOf(WIDE_BLAZE).add(6, -1, 0), Pointing.DOWN, 50)
                .rightClick()
                .withItem(AllItems.SCHEDULE.asStack());
        builder.idle(10);
        builder.world().conductorBlaze(WIDE_BLAZE, true);
        builder.idle(45);

        // Six blocks in 60 ticks; the bogeys roll the same six blocks over the same ticks so the
        // wheels match the slide.
        int driveIn = 60;
        // Moving by (-6, 0, 0) undoes the starting shift, centring the bogeys on x 4.
        builder.world().moveSection(train, util.vector().of(-6, 0, 0), driveIn);
        builder.world().animateBogey(WIDE_BOGEY, 6, driveIn);
        builder.world().animateBogey(WIDE_BOGEY_FAR, 6, driveIn);
        builder.overlay().showText(80)
                .text("A Train carrying a Schedule for the other leg parks centered on it")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(WIDE_BLAZE).add(3, -1, 0));
        builder.idle(100);

        // Both the platform and the train are turned 90 degrees at 10 rpm.
        turn(builder, util, FINAL_DRIVE, 90, 30, platform, train);
        builder.overlay().showText(80)
                .text("It turns the Train to face that leg, no Redstone needed")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(4, 4, 2)));
        builder.idle(90);

        // Train leaves southward onto the rotated leg; positive bogey distances here match the +90
        // degree turn of the train.
        builder.world().moveSection(train, util.vector().of(0, 0, 8), 80);
        builder.world().animateBogey(WIDE_BOGEY, 8, 80);
        builder.world().animateBogey(WIDE_BOGEY_FAR, 8, 80);
        builder.idle(30);
        // Hidden 30 ticks into the 80 tick move, while it is still sliding.
        builder.world().hideIndependentSection(train, null);
        builder.idle(60);

        // Platform alone is turned back by -90, giving -10 rpm on the drive.
        turn(builder, util, FINAL_DRIVE, -90, 30, platform);
        builder.overlay().showText(80)
                .text("Then the Train drives off and it turns back to where it started")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(4, 3, 2)));
        builder.idle(90);

        builder.overlay().showText(80)
                .text("The cogwheel needs Rotational Force and the structure has to be as long as the Train")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(3, 1, 2)));
        builder.idle(90);
    }

    /**
     * Same setup as the schedule scene one row north, plus a diagonal leg and a 135 degree turn
     * onto it.
     */
    public static void diagonal(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = wide(scene, 17);
        builder.title("turntable_bearing_diagonal", "Reaching Diagonal Legs with Turntable Bearings");
        builder.world().showSection(util.select().position(DIAG_BEARING), Direction.DOWN);
        builder.world().showSection(chain(util, DIAG_DRIVE), Direction.WEST);
        ElementLink<WorldSectionElement> platform =
                builder.world().showIndependentSectionImmediately(util.select().fromTo(0, 2, 1, 8, 4, 1));
        builder.world().moveSection(platform, util.vector().of(0, -1, 0), 0);
        builder.world().configureCenterOfRotation(platform, util.vector().centerOf(DIAG_BEARING));
        builder.world().modifyBlocks(util.select().position(DIAG_BEARING),
                state -> state.setValue(TurntableBearingBlock.ASSEMBLED, true), false);
        builder.idle(10);

        builder.world().showSection(util.select().fromTo(9, 1, 1, 16, 3, 1), Direction.WEST);
        builder.world().showSection(util.select().fromTo(4, 1, 6, 4, 3, 13), Direction.NORTH);
        builder.idle(30);
        builder.overlay().showText(80)
                .text("A Turntable can turn to any angle, so a leg can leave it diagonally")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(8, 3, 5)));
        // Eight track columns from (8, _, 5) to (15, _, 12), one step east and south each, dropped
        // in every 4 ticks, 32 ticks in all.
        for (int step = 0; step < 8; step++) {
            builder.world().showSection(util.select().fromTo(8 + step, 1, 5 + step, 8 + step, 3, 5 + step), Direction.DOWN);
            builder.idle(4);
        }
        builder.idle(60);

        ElementLink<WorldSectionElement> train =
                builder.world().showIndependentSectionImmediately(util.select()
                        .fromTo(DIAG_BOGEY, DIAG_BOGEY_FAR)
                        .add(util.select().position(2, 6, 1))
                        .add(util.select().position(DIAG_BLAZE)));
        // Train starts six blocks east on the straight leg, as in the schedule scene, with its
        // blaze woken by awake.
        builder.world().moveSection(train, util.vector().of(6, -1, 0), 0);
        builder.world().configureCenterOfRotation(train, util.vector().centerOf(DIAG_BEARING));
        awake(builder, util, DIAG_BLAZE);
        builder.idle(10);

        builder.world().moveSection(train, util.vector().of(-6, 0, 0), DRIVE_TICKS);
        builder.world().animateBogey(DIAG_BOGEY, 6, DRIVE_TICKS);
        builder.world().animateBogey(DIAG_BOGEY_FAR, 6, DRIVE_TICKS);
        builder.overlay().showText(80)
                .text("A Train whose Schedule needs the diagonal leg parks centered on the plate")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(DIAG_BLAZE).add(3, -1, 0));
        builder.idle(100);

        // 135 degrees in 45 ticks gives 135 / (0.3 * 45) = 10 rpm, the same speed as the quarter
        // turns.
        turn(builder, util, DIAG_DRIVE, 135, 45, platform, train);
        builder.overlay().showText(80)
                .text("The plate turns it by whatever angle that leg needs")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(4, 4, 1)));
        builder.idle(90);

        // Equal x and z moves send the train along the diagonal leg.
        builder.world().moveSection(train, util.vector().of(8, 0, 8), 80);
        // diagonal distance of an 8 by 8 move
        builder.world().animateBogey(DIAG_BOGEY, 11.3136f, 80);
        builder.world().animateBogey(DIAG_BOGEY_FAR, 11.3136f, 80);
        builder.idle(30);
        builder.world().hideIndependentSection(train, null);
        builder.overlay().showText(80)
                .text("Then the Train drives straight onto the diagonal leg")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(11, 3, 8)));
        builder.idle(100);
    }

    /**
     * Shows a signal being bound to the bearing, two signals placed afterwards, and both signals
     * going red during a turn and green once it settles.
     */
    public static void signals(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = wide(scene, 17);
        builder.title("turntable_bearing_signals", "Binding Train Signals to Turntable Bearings");
        builder.world().showSection(util.select().position(SIGNAL_BEARING), Direction.DOWN);
        // FINAL_DRIVE's bearing is WIDE_BEARING, the same position as SIGNAL_BEARING, so spin
        // reaches the bearing shown here.
        builder.world().showSection(chain(util, FINAL_DRIVE), Direction.WEST);
        ElementLink<WorldSectionElement> platform =
                builder.world().showIndependentSectionImmediately(util.select().fromTo(0, 2, 2, 8, 4, 2));
        builder.world().moveSection(platform, util.vector().of(0, -1, 0), 0);
        builder.world().configureCenterOfRotation(platform, util.vector().centerOf(SIGNAL_BEARING));
        builder.world().modifyBlocks(util.select().position(SIGNAL_BEARING),
                state -> state.setValue(TurntableBearingBlock.ASSEMBLED, true), false);
        builder.idle(10);

        builder.world().showSection(util.select().fromTo(9, 1, 2, 16, 3, 2), Direction.WEST);
        builder.world().showSection(util.select().fromTo(4, 1, 7, 4, 3, 14), Direction.NORTH);
        builder.idle(30);

        builder.overlay().showControls(util.vector().topOf(SIGNAL_BEARING), Pointing.DOWN, 60)
                .rightClick()
                .whileSneaking()
                .withItem(AllBlocks.TRACK_SIGNAL.asStack());
        builder.idle(15);
        builder.overlay().showText(70)
                .text("Sneak and Right click a Turntable Bearing with a Train Signal to bind it")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(SIGNAL_BEARING));
        builder.idle(80);

        builder.overlay().showControls(util.vector().topOf(new BlockPos(11, 3, 2)), Pointing.DOWN, 40)
                .rightClick()
                .withItem(AllBlocks.TRACK_SIGNAL.asStack());
        builder.idle(10);
        // Signal columns appear 10 ticks apart, first on the east leg side then on the south leg
        // side.
        builder.world().showSection(util.select().fromTo(11, 1, 0, 11, 4, 0), Direction.DOWN);
        builder.idle(10);
        builder.world().showSection(util.select().fromTo(6, 1, 9, 6, 4, 9), Direction.DOWN);
        builder.overlay().showText(70)
                .text("Signals placed afterwards are linked to that bearing")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(SIGNAL_EAST));
        builder.idle(80);

        // Signals go red before startTurn, so no frame shows them green while the plate moves.
        builder.world().changeSignalState(SIGNAL_EAST, SignalBlockEntity.SignalState.RED);
        builder.world().changeSignalState(SIGNAL_SOUTH, SignalBlockEntity.SignalState.RED);
        // startTurn and stopTurn are split here so the text can show during the 30 ticks of
        // motion.
        startTurn(builder, util, FINAL_DRIVE, 90, 30, platform);
        builder.overlay().showText(80)
                .text("Linked signals stay red while the plate is turning or holds a Train")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(SIGNAL_EAST));
        builder.idle(30);
        stopTurn(builder, util, FINAL_DRIVE);
        builder.idle(50);
        // Green is set 50 ticks after the drive has stopped.
        builder.world().changeSignalState(SIGNAL_EAST, SignalBlockEntity.SignalState.GREEN);
        builder.world().changeSignalState(SIGNAL_SOUTH, SignalBlockEntity.SignalState.GREEN);
        builder.overlay().showText(80)
                .text("They turn green again once the plate has settled")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(SIGNAL_SOUTH));
        builder.idle(90);
    }

    /**
     * A train is sent to a shared station name; it turns toward the south leg, the only station
     * not marked occupied, and parks there.
     */
    public static void parking(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = wide(scene, 23);
        builder.title("turntable_bearing_parking", "Parking Trains with Turntable Bearings");
        // yard returns the platform link, which every turn below rotates.
        ElementLink<WorldSectionElement> platform = yard(builder, util);
        // East and north stations start occupied, leaving south as the only free one.
        builder.world().animateTrainStation(STATION_EAST, true);
        builder.world().animateTrainStation(STATION_NORTH, true);

        // Train from row z 8 is shifted to x 17..21, z 11 on the east leg, one block down.
        ElementLink<WorldSectionElement> east =
                builder.world().showIndependentSectionImmediately(util.select().fromTo(9, 5, 8, 13, 6, 8));
        builder.world().moveSection(east, util.vector().of(8, -1, 3), 0);
        awake(builder, util, new BlockPos(12, 6, 8));
        ElementLink<WorldSectionElement> north =
                builder.world().showIndependentSectionImmediately(util.select().fromTo(9, 5, 14, 13, 6, 14));
        // Train from row z 14 is first rotated 90 degrees, then moved eleven blocks north onto the
        // north leg.
        builder.world().rotateSection(north, 0, 90, 0, 0);
        builder.world().moveSection(north, util.vector().of(0, -1, -11), 0);
        awake(builder, util, new BlockPos(12, 6, 14));
        builder.idle(30);

        // Each station position is the key of its own outline, so all three boxes stay up together
        // for 90 ticks.
        for (BlockPos station : new BlockPos[]{STATION_EAST, STATION_NORTH, STATION_SOUTH}) {
            AABB box = new AABB(station);
            builder.overlay().chaseBoundingBoxOutline(PonderPalette.GREEN, station, box, 90);
        }
        builder.overlay().showText(90)
                .text("Stations on different legs can share one name, with a * to match them all")
                .attachKeyFrame()
                .placeNearTarget()
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().topOf(STATION_SOUTH));
        builder.idle(100);

        ElementLink<WorldSectionElement> train =
                builder.world().showIndependentSectionImmediately(util.select().fromTo(9, 5, 11, 13, 6, 11));
        // Incoming train is put six blocks west at x 3..7, on the west leg.
        builder.world().moveSection(train, util.vector().of(-6, -1, 0), 0);
        builder.world().configureCenterOfRotation(train, util.vector().centerOf(YARD_BEARING));
        awake(builder, util, YARD_BLAZE);
        builder.idle(10);

        // Moving +6 centres it on x 11; bogey distances are negative because the unrotated train
        // is moving toward positive x.
        builder.world().moveSection(train, util.vector().of(6, 0, 0), DRIVE_TICKS);
        builder.world().animateBogey(new BlockPos(9, 5, 11), -6, DRIVE_TICKS);
        builder.world().animateBogey(new BlockPos(13, 5, 11), -6, DRIVE_TICKS);
        builder.overlay().showText(80)
                .text("A Train sent to that name takes a station that is free")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(YARD_BEARING.above(2)));
        builder.idle(100);

        // -90 degrees gives -10 rpm, and the train turns with the platform, so its pivot is set to
        // YARD_BEARING above.
        startTurn(builder, util, YARD_DRIVE, -90, 30, platform, train);
        builder.overlay().showText(80)
                .text("The Turntable turns it toward the leg that has a free station")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(YARD_BEARING.above(2)));
        builder.idle(30);
        stopTurn(builder, util, YARD_DRIVE);
        builder.idle(60);

        // Eight blocks south onto the south leg, with -8 on the bogeys for this train's -90 degree
        // heading.
        builder.world().moveSection(train, util.vector().of(0, 0, 8), 80);
        builder.world().animateBogey(new BlockPos(9, 5, 11), -8, 80);
        builder.world().animateBogey(new BlockPos(13, 5, 11), -8, 80);
        builder.idle(80);

        // South station is marked occupied once the train is on it, before the plate turns back by
        // +90 alone.
        builder.world().animateTrainStation(STATION_SOUTH, true);
        startTurn(builder, util, YARD_DRIVE, 90, 30, platform);
        builder.overlay().showText(80)
                .text("The Train parks there and the plate returns to its first angle")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(STATION_SOUTH));
        builder.idle(30);
        stopTurn(builder, util, YARD_DRIVE);
        builder.idle(60);
    }

    /**
     * A train parked on the south leg backs onto the plate under a Schedule with a Maneuver entry,
     * is turned, and drives off west.
     */
    public static void maneuver(SceneBuilder scene, SceneBuildingUtil util) {
        CreateSceneBuilder builder = wide(scene, 23);
        builder.title("turntable_bearing_maneuver", "Leaving a Parking with Turntable Bearings");
        ElementLink<WorldSectionElement> platform = yard(builder, util);
        builder.world().animateTrainStation(STATION_SOUTH, true);

        // Parked train from row z 17, rotated -90 degrees and moved two blocks south to sit on the
        // south leg.
        ElementLink<WorldSectionElement> parked =
                builder.world().showIndependentSectionImmediately(util.select().fromTo(9, 5, 17, 13, 6, 17));
        builder.world().rotateSection(parked, 0, -90, 0, 0);
        builder.world().moveSection(parked, util.vector().of(0, -1, 2), 0);
        awake(builder, util, new BlockPos(12, 6, 17));
        builder.idle(30);
        builder.overlay().showText(80)
                .text("A Train parked on a dead end leg has to back out when its Schedule moves on")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(11, 3, 19)));
        builder.idle(90);

        // +90 degrees lines the platform up with the south leg before the schedule is shown.
        startTurn(builder, util, YARD_DRIVE, 90, 30, platform);
        builder.overlay().showText(60)
                .text("The plate turns to meet the leg the Train waits on")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(YARD_BEARING.above(2)));
        builder.idle(30);
        stopTurn(builder, util, YARD_DRIVE);
        builder.idle(40);

        // Three entries indexed 0 to 2; mark 1 below points at the maneuver and mark 2 at the
        // destination after it.
        ScheduleGui book = ScheduleGui.open(ScheduleGui.travel("Parking"),
                ScheduleGui.maneuver(50),
                ScheduleGui.travel("Dock"));
        book.show(builder);
        builder.idle(10);
        builder.overlay().showText(80)
                .text("A Maneuver instruction goes into the Schedule between two destinations")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(YARD_BEARING.above(2)));
        book.mark(builder, 1);
        builder.idle(90);
        builder.overlay().showText(80)
                .text("Its speed is a share of full speed, up to 75 percent")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(YARD_BEARING.above(2)));
        builder.idle(90);

        book.mark(builder, 2);
        builder.overlay().showText(80)
                .text("The destination after it is where the Train maneuvers to, so it needs one")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(YARD_BEARING.above(2)));
        builder.idle(90);
        book.hide(builder);
        builder.idle(15);

        builder.overlay().showText(80)
                .text("The Train reverses out of the parking at that speed")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(11, 3, 19)));
        // South station is cleared as the train starts backing out.
        builder.world().animateTrainStation(STATION_SOUTH, false);
        // -8 in z brings it from z 19 back to z 11, the plate's row; the bogey distance is +8
        // because the train is reversing.
        builder.world().moveSection(parked, util.vector().of(0, 0, -8), 70);
        builder.world().animateBogey(new BlockPos(9, 5, 17), 8, 70);
        builder.world().animateBogey(new BlockPos(13, 5, 17), 8, 70);
        builder.idle(80);
        // Parked section is swapped for a fresh one at the centre, rotated -90 and given the yard
        // bearing as pivot, which the parked section never had.
        builder.world().hideIndependentSection(parked, null);

        ElementLink<WorldSectionElement> train =
                builder.world().showIndependentSectionImmediately(util.select().fromTo(9, 5, 11, 13, 6, 11));
        builder.world().rotateSection(train, 0, -90, 0, 0);
        builder.world().moveSection(train, util.vector().of(0, -1, 0), 0);
        builder.world().configureCenterOfRotation(train, util.vector().centerOf(YARD_BEARING));
        awake(builder, util, YARD_BLAZE);
        builder.overlay().showText(80)
                .text("It stops centered on the plate")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(YARD_BEARING.above(2)));
        builder.idle(90);

        // Another -90 brings the train to -180 degrees, so it faces west.
        startTurn(builder, util, YARD_DRIVE, -90, 30, platform, train);
        builder.overlay().showText(80)
                .text("The plate takes the Train and turns it to face the leg it needs next")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(YARD_BEARING.above(2)));
        builder.idle(30);
        stopTurn(builder, util, YARD_DRIVE);
        builder.idle(60);

        // Twelve blocks west; -12 on the bogeys because, turned 180 degrees, west is the opposite
        // of the unrotated direction. It is hidden 30 ticks into the 100 tick move.
        builder.world().moveSection(train, util.vector().of(-12, 0, 0), 100);
        builder.world().animateBogey(new BlockPos(9, 5, 11), -12, 100);
        builder.world().animateBogey(new BlockPos(13, 5, 11), -12, 100);
        builder.idle(30);
        builder.world().hideIndependentSection(train, null);
        builder.overlay().showText(80)
                .text("Then it drives off forward toward its next stop")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(3, 3, 11)));
        builder.idle(110);
    }

    /**
     * Lays out the shared yard: bearing and cog chain, a platform x 7..15 lowered one block and
     * pivoted on YARD_BEARING, four legs, then the three station columns. Used by parking and
     * maneuver before anything else is placed.
     */
    private static ElementLink<WorldSectionElement> yard(CreateSceneBuilder builder, SceneBuildingUtil util) {
        builder.world().showSection(util.select().position(YARD_BEARING), Direction.DOWN);
        builder.world().showSection(chain(util, YARD_DRIVE), Direction.WEST);
        ElementLink<WorldSectionElement> platform =
                builder.world().showIndependentSectionImmediately(util.select().fromTo(7, 2, 11, 15, 4, 11));
        builder.world().moveSection(platform, util.vector().of(0, -1, 0), 0);
        builder.world().configureCenterOfRotation(platform, util.vector().centerOf(YARD_BEARING));
        // Set to assembled at once, as in the other wide scenes.
        builder.world().modifyBlocks(util.select().position(YARD_BEARING),
                state -> state.setValue(TurntableBearingBlock.ASSEMBLED, true), false);
        builder.idle(10);

        // Legs west, east, north and south appear together, each sliding in from its outer side.
        builder.world().showSection(util.select().fromTo(0, 1, 11, 6, 3, 11), Direction.EAST);
        builder.world().showSection(util.select().fromTo(16, 1, 11, 22, 3, 11), Direction.WEST);
        builder.world().showSection(util.select().fromTo(11, 1, 0, 11, 3, 6), Direction.SOUTH);
        builder.world().showSection(util.select().fromTo(11, 1, 16, 11, 3, 22), Direction.NORTH);
        builder.idle(10);
        // Station columns for east, north and south, 10 ticks after the legs.
        builder.world().showSection(util.select().fromTo(22, 1, 8, 22, 3, 8), Direction.DOWN);
        builder.world().showSection(util.select().fromTo(14, 1, 0, 14, 3, 0), Direction.DOWN);
        builder.world().showSection(util.select().fromTo(14, 1, 22, 14, 3, 22), Direction.DOWN);
        builder.idle(10);
        return platform;
    }

    /**
     * Sets the blaze at position to FADING heat, then shows it as a conductor. The block is
     * changed by position, so for a shifted section the position is the one the block had before
     * the shift.
     */
    private static void awake(CreateSceneBuilder builder, SceneBuildingUtil util, BlockPos position) {
        builder.world().modifyBlocks(util.select().position(position),
                state -> state.setValue(BlazeBurnerBlock.HEAT_LEVEL, BlazeBurnerBlock.HeatLevel.FADING), false);
        builder.world().conductorBlaze(position, true);
    }

    /**
     * Plate of the given size with the view scaled to 0.5 above 17 and 0.55 otherwise, so 23 gives
     * 0.5 and 17 gives 0.55. The scene title is left for the caller to set.
     */
    private static CreateSceneBuilder wide(SceneBuilder scene, int size) {
        CreateSceneBuilder builder = new CreateSceneBuilder(scene);
        builder.configureBasePlate(0, 0, size);
        builder.scaleSceneView(size > 17 ? 0.5f : 0.55f);
        builder.setSceneOffsetY(-1);
        builder.showBasePlate();
        builder.idle(5);
        return builder;
    }

    /**
     * Marks the bearing assembled and adds PLATE to the structure in the same step, so the plate
     * turns with everything glued above it.
     */
    private static void assemble(CreateSceneBuilder builder, SceneBuildingUtil util, ElementLink<WorldSectionElement> structure) {
        builder.world().modifyBlocks(util.select().position(BEARING), state -> state.setValue(TurntableBearingBlock.ASSEMBLED, true), false);
        builder.world().showSectionAndMerge(util.select().position(PLATE), Direction.DOWN, structure);
    }

    /**
     * Small scene form of turn, always through SMALL_DRIVE.
     */
    @SafeVarargs
    private static void turn(CreateSceneBuilder builder, SceneBuildingUtil util, int degrees, int ticks,
                             ElementLink<WorldSectionElement>... structure) {
        turn(builder, util, SMALL_DRIVE, degrees, ticks, structure);
    }

    /**
     * Runs a complete turn: starts the drive and rotation, idles for the same ticks, then sets
     * every drive speed back to zero.
     */
    @SafeVarargs
    private static void turn(CreateSceneBuilder builder, SceneBuildingUtil util, Drive drive, int degrees, int ticks,
                             ElementLink<WorldSectionElement>... structure) {
        startTurn(builder, util, drive, degrees, ticks, structure);
        builder.idle(ticks);
        stopTurn(builder, util, drive);
    }

    /**
     * Sets the drive speed and starts rotating each given section by degrees over ticks; the
     * caller must idle before stopTurn or the cogs stop while the sections still turn. ticks needs
     * to be positive for the speed to be finite. With no sections given, only the drive speed
     * changes.
     */
    @SafeVarargs
    private static void startTurn(CreateSceneBuilder builder, SceneBuildingUtil util, Drive drive, int degrees, int ticks,
                                  ElementLink<WorldSectionElement>... structure) {
        // one rpm turns 0.3 degrees per tick
        float speed = Math.abs(degrees) / (0.3f * ticks);
        // The speed is worked out from the absolute angle, so the sign comes only from degrees:
        // -90 over 30 ticks gives -10 rpm, 135 over 45 gives 10.
        spin(builder, util, drive, degrees < 0 ? -speed : speed);
        for (ElementLink<WorldSectionElement> link : structure) {
            builder.world().rotateSection(link, 0, degrees, 0, ticks);
        }
    }

    /**
     * Zeroes the bearing, its stored cog speed and every chain cog.
     */
    private static void stopTurn(CreateSceneBuilder builder, SceneBuildingUtil util, Drive drive) {
        spin(builder, util, drive, 0);
    }

    /**
     * Animates one press of BUTTON: a 7 tick click hint, power on with POWERED set on BEARING, 5
     * ticks, then power off. The whole press lasts 12 ticks.
     */
    private static void signal(CreateSceneBuilder builder, SceneBuildingUtil util) {
        builder.overlay().showControls(util.vector().centerOf(BUTTON).add(0, -0.4, 0), Pointing.DOWN, 30)
                .rightClick();
        builder.idle(7);
        builder.world().toggleRedstonePower(util.select().position(BUTTON));
        powered(builder, util, true);
        builder.effects().indicateRedstone(BUTTON);
        builder.idle(5);
        builder.world().toggleRedstonePower(util.select().position(BUTTON));
        powered(builder, util, false);
    }

    /**
     * Writes one speed to three places that must agree: the bearing's kinetic speed, its block
     * entity's TurntableCog Speed value, and each cog in the chain.
     */
    private static void spin(CreateSceneBuilder builder, SceneBuildingUtil util, Drive drive, float speed) {
        builder.world().setKineticSpeed(util.select().position(drive.bearing()), speed);
        // The TurntableCog compound is read, updated and put back, so its other keys are kept; if
        // the key is absent, getCompound gives an empty tag and the put creates it.
        builder.world().modifyBlockEntityNBT(util.select().position(drive.bearing()), TurntableBearingBlockEntity.class, tag -> {
            CompoundTag cog = tag.getCompound("TurntableCog");
            cog.putFloat("Speed", speed);
            tag.put("TurntableCog", cog);
        });
        // neighbouring cogs in the chain turn in opposite directions
        for (int link = 0; link < drive.chain().length; link++) {
            // For speed 10, a three cog chain gets -10, 10, -10.
            builder.world().setKineticSpeed(util.select().position(drive.chain()[link]), link % 2 == 0 ? -speed : speed);
        }
    }

    /**
     * Only touches the POWERED state on BEARING; button power is toggled separately by the
     * callers.
     */
    private static void powered(CreateSceneBuilder builder, SceneBuildingUtil util, boolean powered) {
        builder.world().modifyBlocks(util.select().position(BEARING), state -> state.setValue(TurntableBearingBlock.POWERED, powered), false);
    }

    /**
     * Reveals the small scene's bearing, cogs and button. It also shows the whole x 0..4, y 2..4
     * structure lowered by one block, pivoted on the x 2, z 2 column and already assembled, and
     * returns its link for turning.
     */
    private static ElementLink<WorldSectionElement> standing(CreateSceneBuilder builder, SceneBuildingUtil util) {
        builder.world().showSection(util.select().position(BEARING), Direction.DOWN);
        builder.world().showSection(chain(util, SMALL_DRIVE), Direction.WEST);
        builder.world().showSection(util.select().position(BUTTON), Direction.EAST);
        ElementLink<WorldSectionElement> structure =
                builder.world().showIndependentSectionImmediately(util.select().fromTo(0, 2, 2, 4, 4, 2));
        builder.world().moveSection(structure, util.vector().of(0, -1, 0), 0);
        builder.world().configureCenterOfRotation(structure, util.vector().centerOf(TOP_CELL));
        builder.world().modifyBlocks(util.select().position(BEARING), state -> state.setValue(TurntableBearingBlock.ASSEMBLED, true), false);
        return structure;
    }

    /**
     * Adds each chain position to one selection, starting from index 0, so an empty chain fails
     * with an index error.
     */
    private static Selection chain(SceneBuildingUtil util, Drive drive) {
        Selection selection = util.select().position(drive.chain()[0]);
        for (int link = 1; link < drive.chain().length; link++) {
            selection = selection.add(util.select().position(drive.chain()[link]));
        }
        return selection;
    }

    /**
     * Sets up a 5 by 5 plate at the default scale, sets the title, and waits 5 ticks before the
     * caller's content.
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
