/*
 * Builds Ponder tutorial scenes that teach how to set up, power, bind and drive a locomotive made
 * of a bogey, Bearing Axle, Transmission and engine in one row on a shared track layout. Each
 * public scene method wraps the builder with open, and all but assembly then reveal the track with
 * showTrack before queuing world edits, overlays and idles that play back in call order. The
 * position constants are shared by every scene, and the private helpers edit block states and
 * block-entity NBT directly instead of running real machines. Interface panels are drawn through
 * GuiPonder and StationGui.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.transmission.TransmissionBlock;
import com.rallarel.loconautics.content.transmission.TransmissionBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.trains.station.StationBlock;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import dev.simulated_team.simulated.content.blocks.portable_engine.PortableEngineBlockEntity;
import dev.simulated_team.simulated.service.SimItemService;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TrainScenes {

    /**
     * Speed given to the span from ENGINE to TRANSMISSION whenever a scene shows the drivetrain
     * turning.
     */
    private static final float ENGINE_RPM = 32;
    /**
     * Speed set on the axle alone, and only after the Transmission receives a full signal of 15.
     */
    private static final float AXLE_RPM = 256;
    /**
     * Offset in blocks along x for sections shown through centered. Any overlay meant to land on
     * those moved blocks adds the same offset, because overlay vectors use unmoved world
     * coordinates.
     */
    private static final double SHIFT = -1.5;
    /**
     * Duration in ticks of the first placement hint in wheels.
     */
    private static final int SLIDE = 40;

    /**
     * The locomotive row sits at y 2, z 4, running west from the bogey at x 7 through the axle,
     * transmission and engine to the second bogey at x 3.
     */
    private static final BlockPos STATION = new BlockPos(8, 1, 1);
    private static final BlockPos BOGEY = new BlockPos(7, 2, 4);
    private static final BlockPos AXLE = new BlockPos(6, 2, 4);
    private static final BlockPos TRANSMISSION = new BlockPos(5, 2, 4);
    private static final BlockPos ENGINE = new BlockPos(4, 2, 4);
    private static final BlockPos BOGEY_FAR = new BlockPos(3, 2, 4);

    /**
     * Stands on top of the front bogey, so it appears in assembly's locomotive selection and rides
     * along with it.
     */
    private static final BlockPos CONTROLLER = new BlockPos(7, 3, 4);
    /**
     * Forty blocks east of STATION. The four slide calls in assembly add up to 8 + 20 + 8 + 4 = 40
     * blocks, which brings this station to STATION's original column.
     */
    private static final BlockPos STATION_FAR = new BlockPos(48, 1, 1);

    public static void wheels(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "locomotive_wheels", "Setting up Bearing Axles");
        showTrack(scene, util);

        // Only the bogey is shown at first, already shifted, so the axle can be placed beside it
        // afterwards.
        centered(scene, util, util.select().position(BOGEY));

        scene.idle(15);
        // The west face of the bogey at x 7.0 plus SHIFT gives x 5.5, the west face of the shifted
        // bogey, where the axle appears next.
        scene.overlay().showControls(util.vector().blockSurface(BOGEY, Direction.WEST).add(SHIFT, 0, 0),
                        Pointing.LEFT, SLIDE)
                .rightClick()
                .withItem(new ItemStack(LoconauticsRegistries.BEARING_AXLE_ITEM.get()));
        scene.idle(25);
        // The axle gets its own section with the same shift, so it lines up against the shifted
        // bogey.
        centered(scene, util, util.select().position(AXLE));
        scene.idle(10);

        scene.overlay().showText(70)
                .text("Bearing Axles drive the wheels of the bogey they sit beside")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(AXLE).add(SHIFT, 0, 0));
        scene.idle(80);

        // The outline box is moved by hand, because an AABB is in world space and does not follow
        // the moved section.
        scene.overlay().chaseBoundingBoxOutline(PonderPalette.GREEN, "bogey",
                new AABB(BOGEY).move(SHIFT, 0, 0), 60);
        scene.overlay().showText(70)
                .text("They have to touch the bogey on its rail line, never above or below")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().centerOf(BOGEY).add(SHIFT, 0, 0));
        scene.idle(80);

        scene.overlay().showText(60)
                .text("A bogey can only be driven by one Bearing Axle")
                .attachKeyFrame()
                .colored(PonderPalette.RED)
                .placeNearTarget()
                .pointAt(util.vector().topOf(AXLE).add(SHIFT, 0, 0));
        scene.idle(70);

        scene.overlay().showControls(util.vector().topOf(AXLE).add(SHIFT, 0, 0), Pointing.DOWN, 40)
                .rightClick()
                .withItem(AllItems.GOGGLES.asStack());
        scene.idle(25);
        scene.overlay().showText(70)
                .text("Engineer's Goggles show whether an axle is valid")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(AXLE).add(SHIFT, 0, 0));
        scene.idle(80);
    }

    public static void front(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "locomotive_front", "Setting the Front of a Locomotive");
        showTrack(scene, util);
        // Bogey and axle are shown as one shifted section, so they stay side by side.
        centered(scene, util, util.select().fromTo(BOGEY, AXLE));
        scene.idle(20);

        scene.overlay().showText(70)
                .text("Bearing Axles mark the front of a locomotive")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(AXLE).add(SHIFT, 0, 0));
        scene.idle(80);

        scene.overlay().chaseBoundingBoxOutline(PonderPalette.GREEN, "front",
                new AABB(BOGEY).move(SHIFT, 0, 0), 70);
        scene.overlay().showText(70)
                .text("The front is the side of the axle that touches the bogey")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().centerOf(BOGEY).add(SHIFT, 0, 0));
        scene.idle(80);

        // TRANSMISSION's block is outlined only to mark the rear side. That block is never shown
        // in this scene.
        scene.overlay().chaseBoundingBoxOutline(PonderPalette.RED, "rear",
                new AABB(TRANSMISSION).move(SHIFT, 0, 0), 70);
        scene.overlay().showText(70)
                .text("The shaft end of the axle is always the rear")
                .attachKeyFrame()
                .colored(PonderPalette.RED)
                .placeNearTarget()
                .pointAt(util.vector().centerOf(TRANSMISSION).add(SHIFT, 0, 0));
        scene.idle(80);

        scene.overlay().showText(80)
                .text("Assembly and Stations use that end to tell which way the train faces")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().centerOf(BOGEY).add(SHIFT, 0, 0));
        scene.idle(90);
    }

    public static void drivetrain(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "locomotive_drive", "Powering Locomotives with Transmissions");
        showTrack(scene, util);

        // The link is kept so the section can be moved back later in this scene.
        ElementLink<WorldSectionElement> bogey = centered(scene, util, util.select().fromTo(BOGEY, AXLE));
        scene.idle(30);
        // Moving by -SHIFT (+1.5) over 25 ticks returns the pair to their true positions. The
        // transmission and engine shown next are not shifted, so they only line up after this
        // move.
        scene.world().moveSection(bogey, util.vector().of(-SHIFT, 0, 0), 25);
        // Turns the bogey wheels during the same 25 ticks as the slide, so the bogey seems to roll
        // rather than glide.
        scene.world().animateBogey(BOGEY, (float) SHIFT, 25);
        scene.idle(35);

        scene.world().showSection(util.select().position(TRANSMISSION), Direction.DOWN);
        scene.idle(10);
        scene.overlay().showText(70)
                .text("A Transmission goes on the shaft end of the Bearing Axle")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(TRANSMISSION));
        scene.idle(80);

        // The hatch is forced open before the engine is shown, so it appears open. ignite later
        // clears the override.
        openHatch(scene);
        scene.world().showSection(util.select().position(ENGINE), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(BOGEY_FAR), Direction.DOWN);
        scene.idle(10);

        scene.overlay().showText(70)
                .text("A Portable Engine provides the Rotational Force on the other side")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(ENGINE));
        scene.idle(80);

        // Shows the coal item without a click, just before ignite runs.
        scene.overlay().showControls(util.vector().centerOf(ENGINE), Pointing.DOWN, 30)
                .withItem(Items.COAL.getDefaultInstance());
        scene.idle(10);
        // ignite toggles LIT rather than setting it, so it needs the engine to be unlit here.
        ignite(scene, util);
        scene.overlay().showText(70)
                .text("Burning fuel in the engine starts the rotation")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(ENGINE));
        scene.idle(80);

        scene.overlay().showText(70)
                .text("The Portable Engine is only a demonstration, any Rotational Force works")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(ENGINE));
        scene.idle(80);

        // Each swap replaces the ENGINE block and sets the span speed again, so the new source
        // turns together with the Transmission.
        swapSource(scene, util, AllBlocks.CREATIVE_MOTOR.getDefaultState()
                .setValue(DirectionalKineticBlock.FACING, Direction.EAST));
        scene.overlay().showText(60)
                .text("A Creative Motor can power the Transmission as well")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(ENGINE));
        scene.idle(70);

        swapSource(scene, util, AllBlocks.WATER_WHEEL.getDefaultState()
                .setValue(DirectionalKineticBlock.FACING, Direction.EAST));
        scene.overlay().showText(60)
                .text("And so can a spinning Water Wheel")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(ENGINE));
        scene.idle(70);

        // The engine comes back from engineState and then goes through lit, which sets LIT and the
        // burn time again on the new block.
        swapSource(scene, util, engineState());
        lit(scene, util);
        scene.idle(20);

        // signal only writes the Transmission's power and POWERED state. The axle's rotation is
        // set on its own on the next line.
        signal(scene, util, 15);
        scene.world().setKineticSpeed(util.select().position(AXLE), AXLE_RPM);
        scene.effects().rotationSpeedIndicator(AXLE);
        scene.overlay().showText(70)
                .text("A Speed signal decides how fast the Bearing Axle turns")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(AXLE));
        scene.idle(80);
    }

    public static void frequency(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "locomotive_frequency", "Binding Bearing Axles to Redstone Links");
        showTrack(scene, util);
        // Bogey and axle are shown shifted, as in the earlier scenes, so pointers on the axle add
        // SHIFT.
        centered(scene, util, util.select().fromTo(BOGEY, AXLE));
        scene.idle(20);

        // Two rows with two item slots each. Slots 0–1 are filled while row 0 is marked, and slots
        // 2–3 while row 1 is marked.
        GuiPonder.Panel panel = GuiPonder.open(scene, GuiPonder.TWO_ROWS,
                Component.translatable("gui.loconautics.bind_frequency.left"),
                Component.translatable("gui.loconautics.bind_frequency.right"));

        scene.overlay().showControls(util.vector().topOf(AXLE).add(SHIFT, 0, 0), Pointing.DOWN, 30)
                .rightClick();
        scene.idle(10);
        scene.overlay().showText(50)
                .text("Right click it with empty hands to open its Interface")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(AXLE).add(SHIFT, 0, 0));
        scene.idle(55);
        panel.show(scene);
        scene.idle(20);

        panel.mark(scene, 0);
        scene.overlay().showText(80)
                .text("The Left row is the frequency that steers the train left")
                .attachKeyFrame()
                .placeNearTarget();
        scene.idle(20);
        panel.put(scene, 0, new ItemStack(Items.COPPER_INGOT));
        scene.idle(20);
        panel.put(scene, 1, new ItemStack(Items.EMERALD));
        scene.idle(70);

        panel.mark(scene, 1);
        scene.overlay().showText(80)
                .text("The Right row is the frequency that steers it right")
                .attachKeyFrame()
                .placeNearTarget();
        scene.idle(20);
        panel.put(scene, 2, new ItemStack(Items.QUARTZ));
        scene.idle(20);
        panel.put(scene, 3, new ItemStack(Items.AMETHYST_SHARD));
        scene.idle(70);
        // -1 is passed once both rows are done, before the closing text.
        panel.mark(scene, -1);

        scene.overlay().showText(80)
                .text("Each frequency is made of two Items, like a Redstone Link")
                .attachKeyFrame()
                .placeNearTarget();
        scene.idle(90);
        panel.hide(scene);
        scene.idle(15);
    }

    public static void controls(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "locomotive_controls", "Controlling Locomotives with Analog Controllers");
        showTrack(scene, util);

        // These sections are shown at their true positions without centered, so the pointers in
        // this scene add no SHIFT.
        scene.world().showSection(util.select().position(BOGEY), Direction.DOWN);
        scene.world().showSection(drivetrain(util), Direction.DOWN);
        scene.world().showSection(util.select().position(BOGEY_FAR), Direction.DOWN);
        scene.idle(15);

        // The engine is lit and the Transmission linked to it before the controller appears, so
        // the drivetrain is already running when the controller lesson starts.
        lit(scene, util);
        feed(scene, util);
        scene.world().setKineticSpeed(util.select().fromTo(ENGINE, TRANSMISSION), ENGINE_RPM);

        scene.world().showSection(util.select().position(CONTROLLER), Direction.DOWN);
        scene.idle(15);

        // Four rows with two slots each. Row r is filled at slots 2r and 2r+1, for example row 2
        // (Left) at slots 4 and 5.
        GuiPonder.Panel panel = GuiPonder.open(scene, GuiPonder.FOUR_ROWS,
                Component.translatable("gui.loconautics.bind_frequency.speed"),
                Component.translatable("gui.loconautics.bind_frequency.direction"),
                Component.translatable("gui.loconautics.bind_frequency.left"),
                Component.translatable("gui.loconautics.bind_frequency.right"));

        scene.overlay().showText(70)
                .text("Analog Controllers send the signals that drive a locomotive")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONTROLLER));
        scene.idle(80);

        scene.overlay().showControls(util.vector().topOf(CONTROLLER), Pointing.DOWN, 30)
                .rightClick()
                .whileSneaking();
        scene.idle(10);
        scene.overlay().showText(50)
                .text("Sneak and Right click it to open its Interface")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONTROLLER));
        scene.idle(55);
        panel.show(scene);
        scene.idle(20);

        panel.mark(scene, 0);
        scene.overlay().showText(80)
                .text("Speed and Direction are the frequencies the Transmission listens to")
                .attachKeyFrame()
                .colored(PonderPalette.INPUT)
                .placeNearTarget();
        scene.idle(20);
        panel.put(scene, 0, new ItemStack(Items.GOLD_INGOT));
        panel.put(scene, 1, new ItemStack(Items.REDSTONE));
        scene.idle(15);
        panel.mark(scene, 1);
        panel.put(scene, 2, new ItemStack(Items.IRON_INGOT));
        panel.put(scene, 3, new ItemStack(Items.LAPIS_LAZULI));
        scene.idle(60);

        panel.mark(scene, 2);
        scene.overlay().showText(80)
                .text("Left and Right are the frequencies the Bearing Axle listens to")
                .attachKeyFrame()
                .colored(PonderPalette.OUTPUT)
                .placeNearTarget();
        scene.idle(20);
        panel.put(scene, 4, new ItemStack(Items.COPPER_INGOT));
        panel.put(scene, 5, new ItemStack(Items.EMERALD));
        scene.idle(15);
        panel.mark(scene, 3);
        panel.put(scene, 6, new ItemStack(Items.QUARTZ));
        panel.put(scene, 7, new ItemStack(Items.AMETHYST_SHARD));
        scene.idle(60);
        panel.mark(scene, -1);
        panel.hide(scene);
        scene.idle(15);

        scene.overlay().showControls(util.vector().topOf(CONTROLLER), Pointing.DOWN, 40)
                .rightClick()
                .whileSneaking()
                .withItem(new ItemStack(LoconauticsRegistries.TRANSMISSION_ITEM.get()));
        scene.idle(25);
        // Both the Transmission and the axle flash success after the copy, matching the text that
        // the controller's frequencies go onto blocks.
        scene.effects().indicateSuccess(TRANSMISSION);
        scene.effects().indicateSuccess(AXLE);
        scene.overlay().showText(70)
                .text("Right click a Controller while Sneaking to copy them onto a block")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONTROLLER));
        scene.idle(80);

        // The pointer is one block above the controller, so it shows a click into empty air.
        scene.overlay().showControls(util.vector().topOf(CONTROLLER).add(0, 1, 0), Pointing.DOWN, 40)
                .rightClick()
                .whileSneaking()
                .withItem(new ItemStack(LoconauticsRegistries.TRANSMISSION_ITEM.get()));
        scene.idle(25);
        scene.overlay().showText(70)
                .text("Sneak and Right click in the air to clear the copied frequencies")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONTROLLER).add(0, 1, 0));
        scene.idle(80);
    }

    public static void assembly(SceneBuilder builder, SceneBuildingUtil util) {
        // No base plate is shown here. The floor is built as its own section instead, so slide can
        // move it under the standing train.
        CreateSceneBuilder scene = open(builder, "locomotive_assembly", "Assembling Locomotives", false);

        // Floor from x 1 to 9, z 0 to 8, plus the track row at y 1, z 4 from x 0 to 9.
        Selection groundBlocks = util.select().fromTo(1, 0, 0, 9, 0, 8)
                .add(util.select().fromTo(0, 1, 4, 9, 1, 4));
        ElementLink<WorldSectionElement> ground = scene.world().showIndependentSection(groundBlocks, Direction.DOWN);
        scene.idle(15);

        // Merging the station into the ground section makes it move together with the floor.
        scene.world().showSectionAndMerge(util.select().position(STATION), Direction.DOWN, ground);
        scene.idle(20);

        // Covers x 7 down to 3 on the locomotive row plus the controller. This section is never
        // moved; only the scenery slides past it.
        Selection locomotive = util.select().fromTo(BOGEY, BOGEY_FAR).add(util.select().position(CONTROLLER));
        // lit and feed run before the train is shown, so it appears already powered.
        lit(scene, util);
        feed(scene, util);
        scene.world().showIndependentSection(locomotive, Direction.DOWN);
        scene.world().setKineticSpeed(util.select().fromTo(ENGINE, TRANSMISSION), ENGINE_RPM);
        scene.idle(15);

        scene.overlay().showText(70)
                .text("A locomotive needs a Bearing Axle and a Transmission on its bogey")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(AXLE));
        scene.idle(80);

        // The interface is created here and only shown after the click hint.
        StationGui gui = StationGui.open();
        scene.overlay().showControls(util.vector().topOf(STATION), Pointing.DOWN, 30)
                .rightClick();
        scene.idle(10);
        scene.overlay().showText(50)
                .text("Right click the Station to open its Interface")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(STATION));
        scene.idle(55);
        gui.show(scene);
        scene.idle(20);

        scene.overlay().showText(70)
                .text("The New Train button switches the Station to Assembly mode")
                .attachKeyFrame()
                .placeNearTarget();
        scene.idle(30);
        gui.press(scene, true);
        scene.idle(10);
        gui.press(scene, false);
        gui.assembly(scene);
        // Cycling ASSEMBLING here and again after the second button press turns the station's
        // assembly state on and then off.
        scene.world().cycleBlockProperty(STATION, StationBlock.ASSEMBLING);
        scene.idle(50);

        scene.overlay().showText(70)
                .text("Assemble as Sable Train builds the locomotive as a physics train")
                .attachKeyFrame()
                .placeNearTarget();
        scene.idle(30);
        gui.press(scene, true);
        scene.idle(10);
        gui.press(scene, false);
        gui.hide(scene);
        scene.idle(45);

        scene.world().cycleBlockProperty(STATION, StationBlock.ASSEMBLING);
        scene.effects().indicateSuccess(STATION);
        scene.world().animateTrainStation(STATION, true);
        scene.idle(20);

        // Adds a straight piece at x 10 to extend the original track row, which ends at x 9, into
        // the strip shown next.
        scene.world().setBlock(new BlockPos(10, 1, 4),
                AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.XO), false);
        // Scenery east of the starting area: floor and track from x 10 to 52, plus the far station
        // at x 48. It starts off view and is brought in by the slides.
        Selection strip = util.select().fromTo(10, 0, 0, 52, 0, 8)
                .add(util.select().fromTo(10, 1, 4, 52, 1, 4))
                .add(util.select().position(STATION_FAR));
        ElementLink<WorldSectionElement> far = scene.world().showIndependentSection(strip, null);
        scene.idle(5);
        scene.world().animateTrainStation(STATION, false);

        scene.overlay().showText(70)
                .text("Raising the Analog Controller output steps the train up to speed")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONTROLLER));
        // An 8-block slide over 60 ticks matches the loop below: ten steps of 6 ticks each.
        slide(scene, util, ground, far, 8, 60);

        for (int level = 1; level <= 10; level++) {
            controllerPower(scene, util, level);
            scene.idle(6);
        }
        // Five steps of 6 ticks make 30 ticks, and the idle of 40 after them brings the total to
        // the slide's 70 ticks.
        slide(scene, util, ground, far, 20, 70);

        for (int level = 11; level <= 15; level++) {
            controllerPower(scene, util, level);
            scene.idle(6);
        }
        scene.idle(40);

        // ground has moved 28 blocks west by now and is hidden. Later slides pass null, which
        // slide skips.
        scene.world().hideIndependentSection(ground, null);
        scene.overlay().showText(70)
                .text("Letting go steps the output and the train back down")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONTROLLER));
        slide(scene, util, null, far, 8, 70);

        // Eleven steps from 14 to 4 at 6 ticks each make 66 ticks, and the idle of 4 after them
        // makes the 70 ticks of this slide.
        for (int level = 14; level >= 4; level--) {
            controllerPower(scene, util, level);
            scene.idle(6);
        }
        scene.idle(4);

        scene.overlay().showText(70)
                .text("Hold Space near a Station to park the train on it")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONTROLLER));
        // Four steps of 5 ticks plus the idle of 40 match this slide's 60 ticks, which ends the
        // total 40-block run.
        slide(scene, util, null, far, 4, 60);
        for (int level = 3; level >= 0; level--) {
            controllerPower(scene, util, level);
            scene.idle(5);
        }
        scene.idle(40);

        // STATION_FAR moved 40 blocks west sits at x 8, where the train has stopped.
        BlockPos parked = STATION_FAR.offset(-40, 0, 0);
        scene.world().animateTrainStation(STATION_FAR, true);
        scene.effects().indicateSuccess(parked);
        scene.idle(15);

        scene.overlay().showText(70)
                .text("A Physics Assembler can also turn a train back into blocks")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(parked));
        scene.idle(80);
    }

    /**
     * Moves the scenery west by the given number of blocks while both bogeys
     * turn, so the standing train appears to roll along the track.
     */
    private static void slide(CreateSceneBuilder scene, SceneBuildingUtil util,
            ElementLink<WorldSectionElement> ground, ElementLink<WorldSectionElement> far,
            int blocks, int ticks) {
        // A negative x offset moves the scenery west, which reads as the train driving east.
        Vec3 offset = util.vector().of(-blocks, 0, 0);
        // ground may be null once assembly has hidden it. far is always moved.
        if (ground != null)
            scene.world().moveSection(ground, offset, ticks);
        scene.world().moveSection(far, offset, ticks);
        // Both bogeys turn by the same distance as the scenery, so the wheels match the apparent
        // motion.
        scene.world().animateBogey(BOGEY, (float) -blocks, ticks);
        scene.world().animateBogey(BOGEY_FAR, (float) -blocks, ticks);
    }

    /**
     * Stores the output level in the controller's Power tag and starts its animation value at
     * level / 15, for example 10 → about 0.667 and 15 → 1.0. Callers step level from 0 to 15.
     */
    private static void controllerPower(CreateSceneBuilder scene, SceneBuildingUtil util, int level) {
        scene.world().modifyBlockEntityNBT(util.select().position(CONTROLLER), AnalogControllerBlockEntity.class,
                tag -> tag.putInt("Power", level));
        scene.world().modifyBlockEntity(CONTROLLER, AnalogControllerBlockEntity.class,
                be -> be.animSpeed.startWithValue(level / 15.0));
    }

    private static ElementLink<WorldSectionElement> centered(CreateSceneBuilder scene,
            SceneBuildingUtil util, Selection selection) {
        ElementLink<WorldSectionElement> link = scene.world().showIndependentSection(selection, Direction.DOWN);
        // A duration of 0 applies SHIFT at once, so the section never appears in its unshifted
        // spot. The link is returned so a caller can move it again.
        scene.world().moveSection(link, util.vector().of(SHIFT, 0, 0), 0);
        return link;
    }

    /**
     * Spans x 6 to 4: axle, transmission and engine. This overload differs from the public scene
     * method only by its parameters.
     */
    private static Selection drivetrain(SceneBuildingUtil util) {
        return util.select().fromTo(AXLE, ENGINE);
    }

    private static void swapSource(CreateSceneBuilder scene, SceneBuildingUtil util, BlockState block) {
        // Replaces the block outright, so any speed the old block had is applied again on the next
        // line.
        scene.world().setBlock(ENGINE, block, true);
        scene.world().setKineticSpeed(util.select().fromTo(ENGINE, TRANSMISSION), ENGINE_RPM);
    }

    /**
     * Looks the portable engine up by its registry id and turns it east when it
     * has a facing property.
     */
    private static BlockState engineState() {
        // The block is looked up by id from the registry at call time.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("simulated", "red_portable_engine");
        BlockState state = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
        // A facing property found by name is set to east. If there is none, the default state is
        // returned unchanged.
        return state.getProperties().stream()
                .filter(property -> property.getName().equals("facing"))
                .findFirst()
                .map(property -> withValue(state, property, "east"))
                .orElse(state);
    }

    /**
     * The type parameter ties the parsed value to the property's own value type, so setValue
     * type-checks. A name the property cannot parse leaves the state unchanged.
     */
    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        return property.getValue(name).map(value -> state.setValue(property, value)).orElse(state);
    }

    private static void feed(CreateSceneBuilder scene, SceneBuildingUtil util) {
        // Writes ENGINE's position as the Transmission's Source, linking the two.
        scene.world().modifyBlockEntityNBT(util.select().position(TRANSMISSION), TransmissionBlockEntity.class,
                tag -> tag.put("Source", NbtUtils.writeBlockPos(ENGINE)));
    }

    /**
     * Power 15 stores 15 and sets POWERED to true. Power 0 stores 0 and sets it to false.
     */
    private static void signal(CreateSceneBuilder scene, SceneBuildingUtil util, int power) {
        scene.world().modifyBlockEntityNBT(util.select().position(TRANSMISSION), TransmissionBlockEntity.class,
                tag -> tag.putInt("RedstonePower", power));
        scene.world().modifyBlocks(util.select().position(TRANSMISSION),
                state -> state.setValue(TransmissionBlock.POWERED, power > 0), false);
    }

    /**
     * Forces the engine hatch to stay fully open.
     */
    private static void openHatch(CreateSceneBuilder scene) {
        // Both the current and last open times are set to 1. ignite and lit set the override back
        // to false.
        scene.world().modifyBlockEntity(ENGINE, PortableEngineBlockEntity.class, be -> {
            be.openHatchOverride = true;
            be.hatchOpenTime = 1;
            be.lastHatchOpenTime = 1;
        });
    }

    private static void ignite(CreateSceneBuilder scene, SceneBuildingUtil util) {
        // Cycles LIT rather than setting it, so calling this on an already-lit engine would turn
        // it off.
        scene.world().cycleBlockProperty(ENGINE, AbstractFurnaceBlock.LIT);
        scene.world().modifyBlockEntity(ENGINE, PortableEngineBlockEntity.class, be -> {
            // The engine is given the burn time of one coal item, so it reads as burning.
            be.setCurrentBurnTime(SimItemService.INSTANCE.getBurnTime(Items.COAL.getDefaultInstance()));
            be.openHatchOverride = false;
        });
        // Links the Transmission to the engine and spins the span, so rotation starts together
        // with ignition.
        feed(scene, util);
        scene.world().setKineticSpeed(util.select().fromTo(ENGINE, TRANSMISSION), ENGINE_RPM);
        // The emitter point at x 4.1, y 2.2, z 4.5 lies inside the ENGINE block at 4, 2, 4, and
        // releases lava particles there.
        scene.effects().emitParticles(util.vector().of(4.1, 2.2, 4.5),
                scene.effects().simpleParticleEmitter(ParticleTypes.LAVA, Vec3.ZERO), 3, 1);
    }

    /**
     * Lights the engine without the ignition particles.
     */
    private static void lit(CreateSceneBuilder scene, SceneBuildingUtil util) {
        // Sets LIT to true directly, so the result is the same whether or not the engine was
        // already lit.
        scene.world().modifyBlocks(util.select().position(ENGINE),
                state -> state.setValue(AbstractFurnaceBlock.LIT, true), false);
        scene.world().modifyBlockEntity(ENGINE, PortableEngineBlockEntity.class, be -> {
            be.setCurrentBurnTime(SimItemService.INSTANCE.getBurnTime(Items.COAL.getDefaultInstance()));
            be.openHatchOverride = false;
        });
    }

    private static CreateSceneBuilder open(SceneBuilder builder, String id, String title) {
        // Every scene except assembly uses this form and gets the base plate.
        return open(builder, id, title, true);
    }

    private static CreateSceneBuilder open(SceneBuilder builder, String id, String title, boolean basePlate) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title(id, title);
        // All scenes share the same plate settings, view scale and vertical offset. Only whether
        // the plate is shown varies.
        scene.configureBasePlate(1, 0, 9);
        scene.scaleSceneView(.75f);
        scene.setSceneOffsetY(-1f);
        if (basePlate)
            scene.showBasePlate();
        return scene;
    }

    /**
     * Shows the track one block at a time, from east to west.
     */
    private static void showTrack(CreateSceneBuilder scene, SceneBuildingUtil util) {
        // Reveals x 9 down to 0 on the track row with one idle tick each, so the track takes 10
        // ticks to appear.
        for (int x = 9; x >= 0; x--) {
            scene.world().showSection(util.select().position(x, 1, 4), Direction.DOWN);
            scene.idle(1);
        }
    }
}
