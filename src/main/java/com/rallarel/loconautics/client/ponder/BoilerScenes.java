/*
 * Builds the boiler tutorial scenes for Create's Ponder system. Each public method receives the
 * builder and util from Ponder, wraps them through open, and then runs a fixed timeline of
 * reveals, outlines, particles, block-state edits and text boxes, separated by idle pauses counted
 * in ticks. Most scenes start from base, which drops in the same legs, firebox and three-block
 * barrel laid out by the position constants, then add parts on top. The water scene builds its own
 * lower layout instead. The helpers edit blocks in place, so each position must already hold the
 * kind of block, property or block entity that step expects.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeBlockEntity;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeMetric;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

// Ponder scenes for the boiler
public class BoilerScenes {

    private static final BlockPos LONE_FIREBOX = new BlockPos(2, 2, 2);
    private static final BlockPos LONE_LEG = new BlockPos(2, 1, 2);

    /**
     * Main layout used by base. Everything sits on the z = 2 row: the firebox is at x = 1, the
     * barrel runs along +X from x = 2 to 4 at y = 2, and legs at y = 1 sit under all four blocks.
     */
    private static final BlockPos FIREBOX = new BlockPos(1, 2, 2);
    private static final BlockPos BODY_NEAR = new BlockPos(2, 2, 2);
    private static final BlockPos BODY_MID = new BlockPos(3, 2, 2);
    private static final BlockPos BODY_FAR = new BlockPos(4, 2, 2);
    private static final BlockPos LEGS_FROM = new BlockPos(1, 1, 2);
    private static final BlockPos LEGS_TO = new BlockPos(4, 1, 2);
    /**
     * Fittings sit on top of the barrel at y = 3: the hatch over the near body, the safety valve
     * over the middle, the smokestack over the far end. The whistle scene reuses SAFETY_VALVE as
     * its whistle spot.
     */
    private static final BlockPos HATCH = new BlockPos(2, 3, 2);
    private static final BlockPos SAFETY_VALVE = new BlockPos(3, 3, 2);
    private static final BlockPos SMOKESTACK = new BlockPos(4, 3, 2);
    /**
     * The takeoff sits on the north side (z = 1) of the middle body block and its shaft one step
     * further north at z = 0, so fromTo(SHAFT, TAKEOFF) is a two-block line.
     */
    private static final BlockPos TAKEOFF = new BlockPos(3, 2, 1);
    private static final BlockPos SHAFT = new BlockPos(3, 2, 0);
    /**
     * The panel sits on the north side of the near body block at z = 1. The gauge scene reveals it
     * and adds a dial through its block entity.
     */
    private static final BlockPos PANEL = new BlockPos(2, 2, 1);

    /**
     * Water-scene layout, one level lower. The body is at y = 1 with its hatch above it, and the
     * feed runs west along z = 2 as connector (x = 2), pump (x = 1) and a tank column at x = 0.
     * The cog and the shaft run that drive the pump sit one row south on z = 3.
     */
    private static final BlockPos WET_BODY = new BlockPos(3, 1, 2);
    private static final BlockPos WET_HATCH = new BlockPos(3, 2, 2);
    private static final BlockPos CONNECTOR = new BlockPos(2, 1, 2);
    private static final BlockPos PUMP = new BlockPos(1, 1, 2);
    private static final BlockPos COG = new BlockPos(1, 1, 3);
    private static final BlockPos SHAFT_NEAR = new BlockPos(2, 1, 3);
    private static final BlockPos SHAFT_FAR = new BlockPos(5, 1, 3);
    /**
     * TANK_LOW to TANK_HIGH spans y = 1 to 3, a three-block column, but fill writes only through
     * TANK_LOW's block entity.
     */
    private static final BlockPos TANK_LOW = new BlockPos(0, 1, 2);
    private static final BlockPos TANK_HIGH = new BlockPos(0, 3, 2);

    /**
     * Matches fire to barrel. It outlines the single firebox green and the three body blocks blue
     * to show the one-to-three pairing the text states, recolours the firebox red for the
     * overfired case, and ends with a goggles hint and the cap on counted blocks.
     */
    public static void ratio(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "boiler_ratio", "Sizing a Boiler");
        base(scene, util);
        scene.idle(15);

        scene.overlay().showOutline(PonderPalette.GREEN, "fire", util.select().position(FIREBOX), 60);
        scene.overlay().showOutline(PonderPalette.BLUE, "barrel", util.select().fromTo(BODY_NEAR, BODY_FAR), 60);
        scene.overlay().showText(60)
            .text("One Firebox can heat 3 Boiler Body blocks")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(BODY_MID));
        // Each text box lives 60 ticks and the idle waits 70, so a box has gone before the next
        // key frame starts. The same 10-tick margin (60/70, 70/80) holds in every scene here, and
        // an idle shorter than its text time would stack boxes.
        scene.idle(70);

        scene.overlay().showText(60)
            .text("Too much barrel leaves the boiler underfired and below full pressure")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(BODY_FAR));
        scene.idle(70);

        // Same "fire" key and selection as the earlier green outline, now red for the excess-fire
        // case; the green one's 60 ticks already ran out during the 70-tick idle.
        scene.overlay().showOutline(PonderPalette.RED, "fire", util.select().position(FIREBOX), 60);
        scene.overlay().showText(60)
            .text("Too much fire gains nothing and burns fuel faster")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(FIREBOX));
        scene.idle(70);

        // Only an item icon, with no rightClick unlike the hints in the gauge and pressure scenes,
        // so the goggles appear as something worn rather than used on the block.
        scene.overlay().showControls(util.vector().topOf(FIREBOX), Pointing.DOWN, 50)
            .withItem(AllItems.GOGGLES.asStack());
        scene.overlay().showText(60)
            .text("The Efficiency reading shows how well the two match")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(FIREBOX));
        scene.idle(70);

        scene.overlay().showText(70)
            .text("Only 3 Fireboxes and 9 Boiler Body blocks count, extra ones are decorative")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(BODY_MID));
        scene.idle(80);
    }

    /**
     * Reveals the stack on the far body block, lifts it back out, puffs smoke at the bare barrel
     * end, then drops the stack back in. The order matters, because the choke text refers to the
     * stack already being gone.
     */
    public static void smokestack(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "boiler_smokestack", "Smokestack and Draft");
        base(scene, util);
        scene.idle(15);

        // base does not include SMOKESTACK, so it appears here on its own after the barrel has
        // settled.
        scene.world().showSection(util.select().position(SMOKESTACK), Direction.DOWN);
        scene.overlay().showText(60)
            .text("Waste gas leaves through a Smokestack on any body block")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(SMOKESTACK));
        scene.idle(70);

        // Hiding it upward reverses the downward drop, so the stack visibly leaves the barrel
        // before the choke demonstration.
        scene.world().hideSection(util.select().position(SMOKESTACK), Direction.UP);
        scene.idle(15);
        scene.overlay().showOutline(PonderPalette.RED, "gas", util.select().position(BODY_FAR), 80);
        scene.overlay().showText(60)
            .text("Without a stack, gas builds up in the barrel...")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(BODY_FAR));
        // Large smoke rises from the far body block, 2 particles per cycle for 40 cycles with a
        // small upward motion of 0.1, to picture the trapped gas while the two choke texts play.
        scene.effects().emitParticles(util.vector().topOf(BODY_FAR),
            scene.effects().simpleParticleEmitter(ParticleTypes.LARGE_SMOKE, util.vector().of(0, 0.1, 0)), 2, 40);
        scene.idle(70);

        scene.overlay().showText(60)
            .text("...and chokes the output completely after a while")
            .placeNearTarget()
            .pointAt(util.vector().topOf(BODY_FAR));
        scene.idle(70);

        // A stack back on the barrel lets the gas clear and the output return
        scene.world().showSection(util.select().position(SMOKESTACK), Direction.DOWN);
        scene.idle(20);
        scene.overlay().showText(60)
            .text("Fitting a stack lets the gas clear and the output recover")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(SMOKESTACK));
        scene.idle(70);

        scene.overlay().showText(60)
            .text("The smoke color shows how hot the boiler is running")
            .placeNearTarget()
            .pointAt(util.vector().topOf(SMOKESTACK));
        scene.idle(70);
    }

    /**
     * Does not call base. It reveals only the low body block and then adds the hatch, connector,
     * tank, pump and drive one step at a time, so each text can point at the part just shown.
     */
    public static void water(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "boiler_water", "Watering a Boiler");

        // Before anything is visible, the pump position is overwritten with a plain X-axis fluid
        // pipe, with false for no particles. When that spot is revealed it reads as bare piping
        // for the pipes-alone step. destroyBlock and restoreBlocks later bring back the block
        // originally placed there.
        scene.world().setBlock(PUMP, AllBlocks.FLUID_PIPE.get().getAxisState(Direction.Axis.X), false);
        scene.world().showSection(util.select().position(WET_BODY), Direction.DOWN);
        scene.idle(10);

        // showHatch drops the hatch onto the body and flips it open 10 ticks later, all within
        // this call.
        showHatch(scene, util, WET_HATCH);
        scene.overlay().showText(60)
            .text("A Nozzle Socket against a body block is a water inlet")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(WET_HATCH));
        scene.idle(70);

        // The hint points right at the west face of the body, the side where the connector then
        // appears, with a Fluid Pipe in hand.
        scene.overlay().showControls(util.vector().blockSurface(WET_BODY, Direction.WEST), Pointing.RIGHT, 40)
            .rightClick().withItem(new ItemStack(AllBlocks.FLUID_PIPE.get()));
        scene.idle(25);
        scene.world().showSection(util.select().position(CONNECTOR), Direction.EAST);
        scene.overlay().showText(60)
            .text("Using a Fluid Pipe on the barrel places a Boiler Pipe Connector")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(CONNECTOR));
        scene.idle(70);

        // Tank and pump behind the connector, pumping water toward +X
        scene.world().showSection(util.select().fromTo(TANK_LOW, TANK_HIGH), Direction.DOWN);
        scene.idle(5);
        // fill runs right after the tank column is revealed and before the pump spot appears, so
        // the tank already holds water when the bare-pipe demonstration starts.
        fill(scene);
        scene.world().showSection(util.select().position(PUMP), Direction.EAST);
        scene.idle(15);

        // fromTo(PUMP, CONNECTOR) covers x = 1 to 2, the temporary pipe and the connector, marked
        // red as a line that moves nothing.
        scene.overlay().showOutline(PonderPalette.RED, "pipes", util.select().fromTo(PUMP, CONNECTOR), 60);
        scene.overlay().showText(60)
            .text("Pipes alone will not move any water")
            .attachKeyFrame()
            .colored(PonderPalette.RED)
            .placeNearTarget()
            .pointAt(util.vector().topOf(PUMP));
        scene.idle(70);

        // destroyBlock breaks the temporary pipe, then restoreBlocks puts back the block
        // originally at that spot. Without the restore the position would stay empty, and the pump
        // text would point at air.
        scene.world().destroyBlock(PUMP);
        scene.world().restoreBlocks(util.select().position(PUMP));
        scene.world().showSection(util.select().position(COG), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().fromTo(SHAFT_NEAR, SHAFT_FAR), Direction.WEST);
        scene.idle(15);

        // Speed goes onto the pump, cog and shaft in one call through feedLine. The pipe update at
        // PUMP runs after it, so the recomputed flow sees the pump already turning.
        scene.world().setKineticSpeed(feedLine(util), 32);
        scene.world().propagatePipeChange(PUMP);
        scene.effects().rotationSpeedIndicator(COG);
        scene.overlay().showText(60)
            .text("A powered Mechanical Pump will push the water in")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(PUMP));
        scene.idle(70);

        scene.overlay().showOutline(PonderPalette.RED, "connector", util.select().position(CONNECTOR), 60);
        scene.overlay().showText(60)
            .text("The connector only takes water in, it cannot drain the boiler")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().blockSurface(CONNECTOR, Direction.NORTH));
        scene.idle(70);

        scene.overlay().showText(60)
            .text("The more steam the boiler gives out, the more water it uses")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(WET_BODY));
        scene.idle(70);
    }

    /**
     * Spins a shaft off the barrel at a fixed demonstration speed, talks through what drives it,
     * then stops it. The speed range and stress rules appear only in the text.
     */
    public static void takeoff(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "boiler_takeoff", "Taking the Power Off");
        base(scene, util);

        // One selection for shaft and takeoff is reused for the reveal, the spin-up and the final
        // stop, so both blocks always share a speed.
        Selection output = util.select().fromTo(SHAFT, TAKEOFF);

        scene.idle(15);
        scene.world().showSection(output, Direction.SOUTH);
        // 32 is the only speed this scene ever sets besides 0. The range quoted in the next text
        // is not animated.
        scene.world().setKineticSpeed(output, 32);
        scene.effects().rotationSpeedIndicator(TAKEOFF);
        scene.overlay().showText(60)
            .text("Steam Takeoffs against the barrel generate Rotational Force")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(TAKEOFF));
        scene.idle(70);

        scene.overlay().showText(60)
            .text("Speed follows the pressure, from 4 to 128 RPM")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(SHAFT));
        scene.idle(70);

        scene.overlay().showOutline(PonderPalette.BLUE, "barrel", util.select().fromTo(BODY_NEAR, BODY_FAR), 60);
        scene.overlay().showText(60)
            .text("Stress Capacity follows the level of the Boiler and its pressure")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(BODY_MID));
        scene.idle(70);

        scene.overlay().showText(60)
            .text("Boiler Bogeys draw steam first and the Takeoff gets what is left")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(TAKEOFF));
        scene.idle(70);

        // Speed drops straight to 0 in one step; the scene shows no gradual wind-down.
        scene.world().setKineticSpeed(output, 0);
        scene.overlay().showText(60)
            .text("Without the boiler, the shaft winds down in 3 seconds")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(TAKEOFF));
        scene.idle(70);
    }

    /**
     * Lights the firebox before the valve appears, so the boiler reads as running when the venting
     * steam starts.
     */
    public static void pressure(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "boiler_valve", "Venting with Smart Safety Valves");
        base(scene, util);
        light(scene, util, FIREBOX, true);
        scene.idle(15);

        scene.world().showSection(util.select().position(SAFETY_VALVE), Direction.DOWN);
        scene.idle(10);
        // Cloud particles, 3 per cycle for 60 cycles with upward motion 0.25, which is faster than
        // the smokestack smoke, picture the vent jet.
        scene.effects().emitParticles(util.vector().topOf(SAFETY_VALVE),
            scene.effects().simpleParticleEmitter(ParticleTypes.CLOUD, util.vector().of(0, 0.25, 0)), 3, 60);
        scene.overlay().showText(60)
            .text("Smart Safety Valves vent steam from the barrel to cut the pressure")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(SAFETY_VALVE));
        scene.idle(70);

        scene.overlay().showText(60)
            .text("By default they open at 3/4 of the pressure that bursts the barrel")
            .placeNearTarget()
            .pointAt(util.vector().topOf(SAFETY_VALVE));
        scene.idle(70);

        // indicateRedstone plays only the redstone highlight effect. The valve's block state is
        // not changed.
        scene.effects().indicateRedstone(SAFETY_VALVE);
        scene.overlay().showText(60)
            .text("A Redstone signal opens them fully")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().blockSurface(SAFETY_VALVE, Direction.NORTH));
        scene.idle(70);

        // The hint on the valve's north face uses the Valve item from BoilerBlocks, the item the
        // next text describes binding.
        scene.overlay().showControls(util.vector().blockSurface(SAFETY_VALVE, Direction.NORTH), Pointing.RIGHT, 40)
            .rightClick().withItem(new ItemStack(BoilerBlocks.VALVE_ITEM.get()));
        scene.idle(25);
        scene.overlay().showText(70)
            .text("A bound Valve on a panel sets the opening point from 5 to 100 percent")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().blockSurface(SAFETY_VALVE, Direction.NORTH));
        scene.idle(80);

        scene.overlay().showText(60)
            .text("Settings above 90 percent leave no room before the barrel bursts")
            .attachKeyFrame()
            .colored(PonderPalette.RED)
            .placeNearTarget()
            .pointAt(util.vector().topOf(SAFETY_VALVE));
        scene.idle(70);

        scene.overlay().showText(60)
            .text("The steam jet burns anything standing in front of it")
            .placeNearTarget()
            .pointAt(util.vector().topOf(SAFETY_VALVE));
        scene.idle(70);
    }

    /**
     * Lights the boiler, shows the open hatch for the dry-fire warning, outlines the barrel for
     * the burst case, contrasts it with the stack, and finally puts the fire out to show the
     * failed state.
     */
    public static void failure(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "boiler_failure", "When a Boiler Lets Go");
        base(scene, util);
        light(scene, util, FIREBOX, true);
        scene.idle(15);

        // The opened hatch on the near body is outlined red to point at the empty barrel.
        showHatch(scene, util, HATCH);
        scene.idle(10);
        scene.overlay().showOutline(PonderPalette.RED, "dry", util.select().position(HATCH), 60);
        scene.overlay().showText(60)
            .text("A hot boiler with no water will fail after a while...")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(HATCH));
        scene.idle(70);

        scene.overlay().showText(60)
            .text("...but refilling it brings the countdown back down")
            .placeNearTarget()
            .pointAt(util.vector().topOf(HATCH));
        scene.idle(70);

        scene.overlay().showOutline(PonderPalette.RED, "burst", util.select().fromTo(BODY_NEAR, BODY_FAR), 60);
        scene.overlay().showText(60)
            .text("Too much pressure with no way out will burst the barrel")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(BODY_MID));
        scene.idle(70);

        // A stack is the safe way out, it only ever chokes the draft
        scene.world().showSection(util.select().position(SMOKESTACK), Direction.DOWN);
        // Green, unlike the red burst outline just before, to set the stack apart as the outlet
        // that only chokes.
        scene.overlay().showOutline(PonderPalette.GREEN, "gas", util.select().position(SMOKESTACK), 60);
        scene.overlay().showText(60)
            .text("Waste gas only chokes the output, it never explodes")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(SMOKESTACK));
        scene.idle(70);

        // LIT goes back off here, after being set at the start of this scene, so the firebox
        // visibly goes dark as the failure text appears.
        light(scene, util, FIREBOX, false);
        scene.overlay().showText(70)
            .text("A failed Boiler loses its pressure and its fire goes out")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().blockSurface(FIREBOX, Direction.WEST));
        scene.idle(80);

        scene.overlay().showText(60)
            .text("A message names the cause and what to fix")
            .placeNearTarget()
            .pointAt(util.vector().blockSurface(FIREBOX, Direction.WEST));
        scene.idle(70);
    }

    /**
     * Shows the binding click on the firebox, then reveals the panel and adds one pressure dial
     * through its block entity, then hints at the wrench settings.
     */
    public static void gauge(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "boiler_gauge", "Reading a Boiler");
        base(scene, util);
        scene.idle(15);

        // The hint points at the firebox's west face, the same face the following text points at.
        scene.overlay().showControls(util.vector().blockSurface(FIREBOX, Direction.WEST), Pointing.RIGHT, 40)
            .rightClick().withItem(new ItemStack(BoilerBlocks.LOCOMOTIVE_GAUGE_ITEM.get()));
        scene.idle(25);
        scene.overlay().showText(60)
            .text("Right click a Firebox with a Locomotive Gauge to bind it")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().blockSurface(FIREBOX, Direction.WEST));
        scene.idle(70);

        scene.world().showSection(util.select().position(PANEL), Direction.SOUTH);
        // Looks up the block entity at PANEL as a GaugeBlockEntity and adds one dial in the
        // top-left slot, bound to FIREBOX and reading PRESSURE. It runs right after the reveal, so
        // the dial is present as the panel lands.
        scene.world().modifyBlockEntity(PANEL, GaugeBlockEntity.class,
            gauge -> gauge.addGauge(PanelSlot.TOP_LEFT, FIREBOX, GaugeMetric.PRESSURE));
        scene.idle(20);
        scene.overlay().showText(60)
            .text("Up to 4 Gauges fit on one face of a panel")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().blockSurface(PANEL, Direction.NORTH));
        scene.idle(70);

        scene.overlay().showControls(util.vector().blockSurface(PANEL, Direction.NORTH), Pointing.RIGHT, 40)
            .rightClick().withItem(AllItems.WRENCH.asStack());
        scene.idle(25);
        scene.overlay().showText(60)
            .text("Using a Wrench on it opens its settings")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().blockSurface(PANEL, Direction.NORTH));
        scene.idle(70);

        scene.overlay().showText(60)
            .text("Gauges also read speedometers, stressometers and fluid valves")
            .placeNearTarget()
            .pointAt(util.vector().blockSurface(PANEL, Direction.NORTH));
        scene.idle(70);
    }

    /**
     * Text and outlines over the base layout only. No block state or speed changes, so the boiler
     * stays unlit throughout.
     */
    public static void level(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "boiler_level", "Boiler Levels");
        base(scene, util);
        scene.idle(15);

        scene.overlay().showText(70)
            .text("A Boiler has a level that is the lower of its size and its fire")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(BODY_MID));
        scene.idle(80);

        // Blue "size" outline over the barrel, then a green "fire" outline over the firebox, to
        // separate the two inputs the first text says are compared.
        scene.overlay().showOutline(PonderPalette.BLUE, "size", util.select().fromTo(BODY_NEAR, BODY_FAR), 60);
        scene.overlay().showText(60)
            .text("Boiler Body blocks and Fireboxes raise the size level")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(BODY_MID));
        scene.idle(70);

        scene.overlay().showOutline(PonderPalette.GREEN, "fire", util.select().position(FIREBOX), 60);
        scene.overlay().showText(60)
            .text("Better fuel gives each Firebox more fire levels")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(FIREBOX));
        scene.idle(70);

        scene.overlay().showText(70)
            .text("Each level adds to the steam pool that Bogeys and Takeoffs draw from")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(BODY_MID));
        scene.idle(80);

        scene.overlay().showControls(util.vector().topOf(FIREBOX), Pointing.DOWN, 50)
            .withItem(AllItems.GOGGLES.asStack());
        scene.overlay().showText(70)
            .text("Engineer's Goggles show the size and fire bars of the Boiler")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(FIREBOX));
        scene.idle(80);
    }

    /**
     * Lights the firebox, then swaps the safety valve position for a Steam Whistle before the
     * whistle texts. Redstone is shown only as an indicator effect.
     */
    public static void whistle(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "boiler_whistle", "Sounding Boiler Whistles");
        base(scene, util);
        light(scene, util, FIREBOX, true);
        scene.idle(15);

        // setBlock replaces whatever is at SAFETY_VALVE with the whistle's default state, and true
        // asks for block particles.
        scene.world().setBlock(SAFETY_VALVE, AllBlocks.STEAM_WHISTLE.get().defaultBlockState(), true);
        scene.idle(15);
        scene.overlay().showText(60)
            .text("Steam Whistles on a Boiler sound once it holds some pressure")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(SAFETY_VALVE));
        scene.idle(70);

        scene.overlay().showText(60)
            .text("The stronger the pressure the stronger the blast")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(SAFETY_VALVE));
        scene.idle(70);

        scene.overlay().showText(60)
            .text("A Sneaking rider sounds the nearest Whistle")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(SAFETY_VALVE));
        scene.idle(70);

        scene.effects().indicateRedstone(SAFETY_VALVE);
        scene.overlay().showText(60)
            .text("A Whistle powered by Redstone sounds too")
            .attachKeyFrame()
            .placeNearTarget()
            .pointAt(util.vector().topOf(SAFETY_VALVE));
        scene.idle(70);
    }

    /**
     * Every scene starts here. It wraps the plain builder in Create's CreateSceneBuilder,
     * registers the id and title, shows a base plate anchored at the origin with size 5, and waits
     * 5 ticks, so the first reveal lands on a visible floor.
     */
    private static CreateSceneBuilder open(SceneBuilder builder, String id, String title) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title(id, title);
        scene.configureBasePlate(0, 0, 5);
        scene.showBasePlate();
        scene.idle(5);
        return scene;
    }

    // Shows the hatch, then opens it
    private static void showHatch(CreateSceneBuilder scene, SceneBuildingUtil util, BlockPos hatch) {
        scene.world().showSection(util.select().position(hatch), Direction.DOWN);
        scene.idle(10);
        // OPEN must exist on the block at that position, or setValue throws. The 10-tick idle
        // before it lets the drop finish first, and false skips particles.
        scene.world().modifyBlock(hatch, state -> state.setValue(BlockStateProperties.OPEN, true), false);
    }

    // Legs, firebox and barrel
    private static void base(CreateSceneBuilder scene, SceneBuildingUtil util) {
        // Three reveals with no idle between, so legs, firebox and barrel fall in together. Every
        // caller adds its own idle afterwards.
        scene.world().showSection(util.select().fromTo(LEGS_FROM, LEGS_TO), Direction.DOWN);
        scene.world().showSection(util.select().position(FIREBOX), Direction.DOWN);
        scene.world().showSection(util.select().fromTo(BODY_NEAR, BODY_FAR), Direction.DOWN);
    }

    /**
     * Sets LIT to whenLit on the single firebox position without particles. It is called with true
     * to start the fire in the pressure, failure and whistle scenes, and with false to put it out
     * in failure. The block there must carry LIT.
     */
    private static void light(CreateSceneBuilder scene, SceneBuildingUtil util, BlockPos firebox, boolean whenLit) {
        scene.world().modifyBlocks(util.select().position(firebox),
            state -> state.setValue(BlockStateProperties.LIT, whenLit), false);
    }

    /**
     * Joins the pump, the cog and the shaft run from x = 2 to 5 into one selection, so a single
     * setKineticSpeed call drives the whole feed line at the same speed.
     */
    private static Selection feedLine(SceneBuildingUtil util) {
        return util.select().position(PUMP)
            .add(util.select().position(COG))
            .add(util.select().fromTo(SHAFT_NEAR, SHAFT_FAR));
    }

    /**
     * Fills TANK_LOW's tank inventory with 24000 mB of water. EXECUTE commits the fill instead of
     * simulating it; any amount the tank cannot take is not added, and the returned filled amount
     * is ignored.
     */
    private static void fill(CreateSceneBuilder scene) {
        scene.world().modifyBlockEntity(TANK_LOW, FluidTankBlockEntity.class,
            tank -> tank.getTankInventory().fill(new FluidStack(Fluids.WATER, 24000), IFluidHandler.FluidAction.EXECUTE));
    }
}
