/*
 * Builds the Ponder tutorial scenes for hose winches, hoses, nozzles, hose connectors, rope
 * connectors and nozzle sockets, with each public method scripting one scene as a timed run of
 * shown sections, block edits, kinetic speeds and text overlays. Every scene starts through one of
 * the open overloads, which title it and show the 5×5 base plate, and time moves forward only
 * through idle calls, so the order and length of those calls set the pacing. Hose shapes are
 * computed here: hose and coil write a client tag holding precomputed sagging points into the
 * winch block entity, and drag rewrites that tag every tick while a nozzle section slides, so the
 * strand follows the nozzle. Shared position and offset constants keep each drawn hose end on the
 * spot where a moved nozzle section lands. Chains through rope connectors and
 * connector-to-connector links are drawn instead from point lists built by sagging.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.content.hose.winch.HoseWinchBlock;
import com.rallarel.loconautics.content.hose.winch.HoseWinchBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Positions are structure coordinates inside a 5×5 plate, so x and z run 0 to 4, except in the
 * long rope-connector run, which selects blocks out to x = 40 and shifts them into view. Several
 * names share coordinates because they belong to different scenes.
 */
public class HoseScenes {
    /**
     * Winch stand used by winch, freeSpin and connect: the winch sits on its mount, with the reel
     * shaft and two lower drive blocks in the column at x = 3 beside it.
     */
    private static final BlockPos STAND_MOUNT = new BlockPos(2, 1, 2);
    private static final BlockPos STAND = new BlockPos(2, 2, 2);
    private static final BlockPos STAND_REEL_NEAR = new BlockPos(3, 2, 2);
    private static final BlockPos STAND_COG_MID = new BlockPos(3, 1, 2);
    private static final BlockPos STAND_COG_LOW = new BlockPos(3, 0, 2);
    /**
     * Nozzle start for the stand scenes; its centre is END_STAND_OUT, so a hose drawn there ends
     * in the middle of the nozzle.
     */
    private static final BlockPos STAND_NOZZLE = new BlockPos(2, 1, 0);
    private static final BlockPos STAND_LEVER_MOUNT = new BlockPos(1, 1, 2);
    private static final BlockPos STAND_LEVER = new BlockPos(1, 2, 2);
    /**
     * Nozzle centres at three depths along z: OUT at 0.5, HALF at 1.0, NEAR at 1.5. Drags move the
     * nozzle section by the z difference, for example OUT to NEAR is (0, 0, 1).
     */
    private static final Vec3 END_STAND_NEAR = new Vec3(2.5, 1.5, 1.5);
    private static final Vec3 END_STAND_HALF = new Vec3(2.5, 1.5, 1.0);
    private static final Vec3 END_STAND_OUT = new Vec3(2.5, 1.5, 0.5);

    /**
     * Where the fluid scene leaves the nozzle after pulling it loose. END_F_LOOSE is that block's
     * centre, and PULL_OUT_F takes a docked nozzle there: from (2, 2.1875, 1) plus (2, -1.1875, 0)
     * gives (4, 1, 1).
     */
    private static final BlockPos F_LOOSE = new BlockPos(4, 1, 1);
    private static final Vec3 END_F_LOOSE = new Vec3(4.5, 1.5, 1.5);
    private static final Vec3 PULL_OUT_F = new Vec3(2.0, -1.1875, 0.0);
    /**
     * Winch tower for the fluid and connector scenes: mount, winch, pump and source tank stacked
     * at x = 2, z = 4, with the pump's drive column at x = 3.
     */
    private static final BlockPos WINCH_MOUNT = new BlockPos(2, 1, 4);
    private static final BlockPos WINCH = new BlockPos(2, 2, 4);
    private static final BlockPos PUMP = new BlockPos(2, 3, 4);
    private static final BlockPos SOURCE = new BlockPos(2, 4, 4);
    private static final BlockPos PUMP_COG = new BlockPos(3, 3, 4);
    private static final BlockPos PUMP_SHAFT_NEAR = new BlockPos(3, 2, 4);
    private static final BlockPos PUMP_SHAFT_FAR = new BlockPos(3, 1, 4);
    private static final BlockPos PUMP_SHAFT_BASE = new BlockPos(3, 0, 4);
    /**
     * Tank, socket and the nozzle that docks on it, stacked at x = 2, z = 1.
     */
    private static final BlockPos TOWER_TANK = new BlockPos(2, 1, 1);
    private static final BlockPos SOCKET = new BlockPos(2, 2, 1);
    private static final BlockPos DOCKED = new BlockPos(2, 3, 1);

    /**
     * Same coordinates as SOCKET; connector scenes have a hose connector in that spot instead.
     */
    private static final BlockPos CONNECTOR = new BlockPos(2, 2, 1);

    /**
     * Rope connector on its mount in the middle of the plate, with a tank and hose connector
     * beyond it at z = 0.
     */
    private static final BlockPos RELAY_MOUNT = new BlockPos(2, 1, 2);
    private static final BlockPos RELAY = new BlockPos(2, 2, 2);
    private static final BlockPos RELAY_TANK = new BlockPos(2, 1, 0);
    private static final BlockPos RELAY_CONNECTOR = new BlockPos(2, 2, 0);

    /**
     * Lone socket scene: the socket, the nozzle that drops onto it, and a scaffold with a lever
     * beside it.
     */
    private static final BlockPos SOCKET_MOUNT = new BlockPos(2, 1, 2);
    private static final BlockPos SOCKET_ALONE = new BlockPos(2, 2, 2);
    private static final BlockPos NOZZLE_ALONE = new BlockPos(2, 3, 2);
    private static final BlockPos SCAFFOLD = new BlockPos(1, 1, 2);
    private static final BlockPos LEVER = new BlockPos(1, 2, 2);
    /**
     * Boiler scene: the leg row spans x = 1 to 3, and the firebox and body sit on it with the
     * socket and nozzle above.
     */
    private static final BlockPos LEGS_FROM = new BlockPos(1, 1, 2);
    private static final BlockPos LEGS_TO = new BlockPos(3, 1, 2);
    private static final BlockPos FIREBOX = new BlockPos(1, 2, 2);
    private static final BlockPos BODY_FIRST = new BlockPos(2, 2, 2);
    private static final BlockPos BODY_LAST = new BlockPos(3, 2, 2);
    private static final BlockPos BOILER_SOCKET = new BlockPos(2, 3, 2);
    private static final BlockPos BOILER_NOZZLE = new BlockPos(2, 4, 2);
    /**
     * END_LOOSE_SIDE is the centre of the loose nozzle at (3, 1, 0). END_DOCKED is the centre of a
     * nozzle lowered by DOCK_DROP from y = 3 to 2.1875, so 2.1875 + 0.5 = 2.6875.
     */
    private static final Vec3 END_LOOSE_SIDE = new Vec3(3.5, 1.5, 0.5);
    private static final Vec3 END_DOCKED = new Vec3(2.5, 2.6875, 1.5);

    /**
     * Two-connector link scene: tank, pump and connector A at z = 4, and tank with connector B at
     * z = 0, with the pump's drive at x = 3.
     */
    private static final BlockPos LINK_TANK = new BlockPos(2, 1, 4);
    private static final BlockPos LINK_PUMP = new BlockPos(2, 2, 4);
    private static final BlockPos LINK_A = new BlockPos(2, 3, 4);
    private static final BlockPos LINK_COG = new BlockPos(3, 2, 4);
    private static final BlockPos LINK_SHAFT = new BlockPos(3, 1, 4);
    private static final BlockPos LINK_B_TANK = new BlockPos(2, 1, 0);
    private static final BlockPos LINK_B = new BlockPos(2, 2, 0);
    /**
     * Attachment points on connectors A and B, each 0.6875 above its block's base, the same height
     * END_DOCKED uses.
     */
    private static final Vec3 END_LINK_A = new Vec3(2.5, 3.6875, 4.5);
    private static final Vec3 END_LINK_B = new Vec3(2.5, 2.6875, 0.5);

    /**
     * Long run layout: the winch at x = 8, then RUN_RELAYS rope connectors every RUN_STEP blocks
     * (x = 11 to 35), then the end connector at x = 38 = 35 + 3. RUN_SHIFT moves the strip so the
     * winch appears at x = 2 on screen.
     */
    private static final int RUN_WINCH_X = 8;
    private static final int RUN_STEP = 3;
    private static final int RUN_RELAYS = 9;
    private static final int RUN_END_X = 38;
    private static final int RUN_SHIFT = -6;
    /**
     * END_RELAY is the hose point on a rope connector at height 2.3125; END_RELAY_FAR is the point
     * on the connector behind it at 2.6875.
     */
    private static final Vec3 END_RELAY = new Vec3(2.5, 2.3125, 2.5);
    private static final Vec3 END_RELAY_FAR = new Vec3(2.5, 2.6875, 0.5);
    /**
     * How far ahead, in ticks, drag samples the hose end compared with the step it is on; with 1
     * the last two steps both use the final end point.
     */
    private static final int HOSE_LEAD_TICKS = 1;

    /**
     * Kinetic speeds for the winch drive. The sign chooses the direction: in the winch scene a
     * negative speed goes with the nozzle moving toward the winch, and a positive one with it
     * moving away.
     */
    private static final float SLOW_RPM = 8;
    private static final float FAST_RPM = 24;
    private static final float FREE_RPM = 32;

    /**
     * Nozzle section offsets. DOCK_DROP lowers a nozzle from y = 3 to its docked height of 2.1875.
     * PUSH_IN and PULL_OUT are exact opposites between (3, 1, 0) and (2, 2.1875, 1), so they
     * cancel out.
     */
    private static final Vec3 DOCK_DROP = new Vec3(0, -0.8125, 0);
    private static final Vec3 PULL_OUT = new Vec3(1, -1.1875, -1);
    private static final Vec3 PUSH_IN = new Vec3(-1, 1.1875, 1);

    /**
     * Winch scene: shows the stand, draws a hose to the nozzle, then reels it in and out at slow
     * and fast speeds by pairing setSpin with drag.
     */
    public static void winch(SceneBuilder builder, SceneBuildingUtil util) {
        // The last argument is hidden under a snow block until showDrive restores it.
        CreateSceneBuilder scene = open(builder, "hose_winch", "Reeling Hoses using Hose Winches", STAND_COG_LOW);

        scene.world().showSection(util.select().position(STAND_MOUNT), Direction.DOWN);
        scene.idle(8);

        // The winch is given its coil state before it is shown, so it appears already holding a
        // hose.
        hosed(scene, STAND);
        scene.world().showSection(util.select().position(STAND), Direction.DOWN);
        scene.idle(10);

        scene.overlay().showText(60)
                .text("Hose Winches attach flat to any block face")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(STAND));
        scene.idle(70);

        // Shown as an independent section so drag can slide it and the hose end can follow.
        ElementLink<WorldSectionElement> nozzle = scene.world().showIndependentSection(util.select().position(STAND_NOZZLE), Direction.DOWN);
        scene.idle(8);

        // Speed 0 draws the hose at rest before any rotation is applied.
        hose(scene, STAND, END_STAND_OUT, 0);
        scene.idle(10);

        showDrive(scene, util);
        scene.idle(10);

        // -8 rpm on the winch, reel and bottom block, and +8 on the middle block; see setSpin.
        setSpin(scene, util, -SLOW_RPM);
        scene.effects().rotationSpeedIndicator(STAND_REEL_NEAR);
        scene.overlay().showText(60)
                .text("Rotational Force will reel the hose in or out")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(STAND_REEL_NEAR));
        // Moves the nozzle from z = 0.5 to 1.5 over 60 ticks while redrawing the hose every tick.
        drag(scene, nozzle, new Vec3(0, 0, 1), STAND, END_STAND_OUT, END_STAND_NEAR, -SLOW_RPM, 60);
        scene.idle(10);

        setSpin(scene, util, SLOW_RPM);
        scene.effects().rotationDirectionIndicator(STAND_REEL_NEAR);
        scene.overlay().showText(70)
                .text("The direction of rotation decides if the hose is paid out or hauled in")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(STAND_REEL_NEAR));
        drag(scene, nozzle, new Vec3(0, 0, -1), STAND, END_STAND_NEAR, END_STAND_OUT, SLOW_RPM, 60);
        scene.idle(15);

        setSpin(scene, util, -FAST_RPM);
        scene.effects().rotationSpeedIndicator(STAND_REEL_NEAR);
        scene.overlay().showText(60)
                .text("A faster rotation reels the hose faster")
                .placeNearTarget()
                .pointAt(util.vector().topOf(STAND_REEL_NEAR));
        // Same one-block distance as the slow drag, but 20 ticks instead of 60, matching the
        // threefold speed (24 against 8).
        drag(scene, nozzle, new Vec3(0, 0, 1), STAND, END_STAND_OUT, END_STAND_NEAR, -FAST_RPM, 20);
        scene.idle(45);

        // Stopping the drive before the warning keeps the reel still during the break text.
        setSpin(scene, util, 0);
        scene.overlay().showOutline(PonderPalette.RED, "winch", util.select().position(STAND), 70);
        scene.overlay().showText(70)
                .text("Breaking the winch snaps the hose and drops the Hose item")
                .attachKeyFrame()
                .colored(PonderPalette.RED)
                .placeNearTarget()
                .pointAt(util.vector().topOf(STAND));
        scene.idle(80);
    }

    /**
     * Free-spin scene: a Redstone-powered winch pays hose out at FREE_RPM as the nozzle is pulled
     * away, then a negative drive reels it back.
     */
    public static void freeSpin(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "hose_winch_free", "Letting Hose Winches spin freely", STAND_COG_LOW);

        scene.world().showSection(util.select().position(STAND_MOUNT), Direction.DOWN);
        scene.idle(5);

        hosed(scene, STAND);
        scene.world().showSection(util.select().position(STAND), Direction.DOWN);
        scene.idle(5);
        showDrive(scene, util);

        ElementLink<WorldSectionElement> nozzle = scene.world().showIndependentSection(util.select().position(STAND_NOZZLE), Direction.DOWN);
        // The 0-tick move places the nozzle at z = 1 at once, so its centre matches END_STAND_NEAR
        // before the hose is drawn.
        scene.world().moveSection(nozzle, new Vec3(0, 0, 1), 0);
        scene.idle(8);

        hose(scene, STAND, END_STAND_NEAR, 0);
        scene.idle(10);
        scene.overlay().showText(70)
                .text("An unpowered Hose Winch only reels while Rotational Force drives it")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(STAND));
        scene.idle(80);

        scene.world().showSection(util.select().position(STAND_LEVER_MOUNT), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(STAND_LEVER), Direction.DOWN);
        scene.idle(10);

        scene.overlay().showControls(util.vector().topOf(STAND_LEVER), Pointing.DOWN, 30).rightClick();
        scene.idle(10);
        // Only the lever's power is toggled; the winch's POWERED state is set by hand on the next
        // line so its model matches.
        scene.world().toggleRedstonePower(util.select().position(STAND_LEVER));
        scene.world().modifyBlock(STAND, state -> state.setValue(BlockStateProperties.POWERED, true), false);
        scene.effects().indicateRedstone(STAND_LEVER);
        scene.idle(10);

        setSpin(scene, util, FREE_RPM);
        scene.effects().rotationSpeedIndicator(STAND_REEL_NEAR);
        scene.overlay().showText(60)
                .text("A Redstone signal lets the winch spin free and pay out hose as it is pulled")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(STAND));
        // Two half-block drags (z 1.5 to 1.0, then 1.0 to 0.5) let the second text appear midway
        // through the pay-out.
        drag(scene, nozzle, new Vec3(0, 0, -0.5), STAND, END_STAND_NEAR, END_STAND_HALF, FREE_RPM, 60);
        scene.idle(5);

        scene.overlay().showText(60)
                .text("While paying out, the winch turns its shaft and generates Rotational Force")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(STAND_REEL_NEAR));
        drag(scene, nozzle, new Vec3(0, 0, -0.5), STAND, END_STAND_HALF, END_STAND_OUT, FREE_RPM, 60);
        scene.idle(5);

        // Reeling back uses the negative slow speed with a plain drag, unlike the positive
        // free-spin speed used while paying out.
        setSpin(scene, util, -SLOW_RPM);
        scene.effects().rotationDirectionIndicator(STAND_REEL_NEAR);
        scene.overlay().showText(60)
                .text("Reeling the hose back in still takes Rotational Force")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(STAND));
        drag(scene, nozzle, new Vec3(0, 0, 1), STAND, END_STAND_OUT, END_STAND_NEAR, -SLOW_RPM, 60);

        // Resets all stand drive blocks to 0 before the scene ends.
        setSpin(scene, util, 0);
        scene.idle(15);
    }

    /**
     * Connection scene: shows the click sequence with a Hose item and draws the hose only after
     * both clicks.
     */
    public static void connect(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "hose_connect", "Running a Hose", STAND_COG_LOW);

        scene.world().showSection(util.select().position(STAND_MOUNT), Direction.DOWN);
        scene.idle(8);
        scene.world().showSection(util.select().position(STAND), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(STAND_NOZZLE), Direction.DOWN);
        scene.idle(12);

        scene.overlay().showText(60)
                .text("A Hose joins a Hose Winch to a Hose Nozzle or a Hose Connector")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(STAND));
        scene.idle(70);

        // The item shown in the hand comes from hoseItem, so every prompt displays the registered
        // Hose.
        scene.overlay().showControls(util.vector().topOf(STAND), Pointing.DOWN, 40).rightClick().withItem(hoseItem());
        scene.idle(30);

        scene.overlay().showText(60)
                .text("Right click the winch with a Hose, then the nozzle")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(STAND));
        scene.idle(70);

        // The green line runs from the winch top to the nozzle centre, standing in for the
        // selection preview.
        scene.overlay().showLine(PonderPalette.GREEN, util.vector().topOf(STAND), END_STAND_OUT, 70);
        scene.overlay().showText(60)
                .text("A line previews the run while one end is selected")
                .placeNearTarget()
                .pointAt(util.vector().topOf(STAND_NOZZLE));
        scene.idle(70);

        scene.overlay().showControls(util.vector().topOf(STAND), Pointing.DOWN, 40).rightClick().whileSneaking().withItem(hoseItem());
        scene.idle(30);

        scene.overlay().showText(60)
                .text("Sneak and Right click to drop the selection")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(STAND));
        scene.idle(70);

        scene.overlay().showControls(util.vector().topOf(STAND), Pointing.DOWN, 25).rightClick().withItem(hoseItem());
        scene.idle(20);
        scene.overlay().showControls(util.vector().topOf(STAND_NOZZLE), Pointing.DOWN, 25).rightClick().withItem(hoseItem());
        scene.idle(25);

        // The coil state and the hose are applied together, so the strand appears straight after
        // the second click.
        hosed(scene, STAND);
        hose(scene, STAND, END_STAND_OUT, 0);
        scene.idle(10);
        scene.overlay().showText(70)
                .text("A hose can only be paid out up to its maximum length")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(STAND));
        scene.idle(80);
    }

    /**
     * Nozzle scene: a loose nozzle is docked onto the socket with PUSH_IN and pulled out again
     * with PULL_OUT, while the hose redraws between END_LOOSE_SIDE and END_DOCKED.
     */
    public static void nozzle(SceneBuilder builder, SceneBuildingUtil util) {
        // No sunk block here; the drive column is never shown in this scene.
        CreateSceneBuilder scene = open(builder, "hose_nozzle", "Handling Hose Nozzles");

        scene.world().showSection(util.select().position(WINCH_MOUNT), Direction.DOWN);
        scene.idle(5);

        hosed(scene, WINCH);
        scene.world().showSection(util.select().position(WINCH), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().fromTo(TOWER_TANK, SOCKET), Direction.DOWN);
        scene.idle(10);

        ElementLink<WorldSectionElement> nozzle = scene.world().showIndependentSection(util.select().position(DOCKED), Direction.DOWN);
        // Places the nozzle at (3, 1, 0) straight away; its centre is END_LOOSE_SIDE.
        scene.world().moveSection(nozzle, new Vec3(1, -2, -1), 0);
        // The nozzle block's POWERED state is set false while loose, true just before docking, and
        // false again before pulling out.
        scene.world().modifyBlock(DOCKED, state -> state.setValue(BlockStateProperties.POWERED, false), false);
        scene.idle(10);

        hose(scene, WINCH, END_LOOSE_SIDE, 0);
        scene.idle(10);

        // (3, 1, 0) is where the nozzle section sits after the shift above, not its structure
        // position.
        scene.overlay().showControls(util.vector().topOf(new BlockPos(3, 1, 0)), Pointing.DOWN, 40).rightClick();
        scene.idle(25);
        scene.overlay().showText(60)
                .text("Right click a nozzle with empty hands to hold it")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(3, 1, 0)));
        scene.idle(70);

        scene.overlay().showText(60)
                .text("Scrolling pushes it out or pulls it closer")
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(3, 1, 0)));
        scene.idle(70);

        scene.overlay().showText(60)
                .text("Holding the rotate key while moving the mouse turns it")
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(3, 1, 0)));
        scene.idle(70);

        scene.world().modifyBlock(DOCKED, state -> state.setValue(BlockStateProperties.POWERED, true), false);
        scene.overlay().showOutline(PonderPalette.GREEN, "socket", util.select().position(SOCKET), 60);
        scene.overlay().showText(60)
                .text("Near an open Nozzle Socket, a nozzle docks itself upright")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(SOCKET));
        // Speed 0 because the winch is not driven in this scene; only the hose end moves.
        drag(scene, nozzle, PUSH_IN, WINCH, END_LOOSE_SIDE, END_DOCKED, 0, 20);
        scene.idle(50);

        scene.world().modifyBlock(DOCKED, state -> state.setValue(BlockStateProperties.POWERED, false), false);
        scene.overlay().showText(60)
                .text("A taut hose pulls a docked nozzle out of its socket")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(SOCKET));
        drag(scene, nozzle, PULL_OUT, WINCH, END_DOCKED, END_LOOSE_SIDE, 0, 20);
        scene.idle(50);
    }

    /**
     * Fluid scene: docks a nozzle over an open socket, drives the pump at ±64, fills tanks by hand
     * to show the result, then pulls the nozzle loose to spray.
     */
    public static void fluid(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "hose_fluid", "Pumping Fluids through Hoses", PUMP_SHAFT_BASE);

        Selection pump = util.select().position(PUMP);
        // Cog plus the whole shaft column from y = 0 to 2; pumpSpeed gives these the opposite sign
        // to the pump.
        Selection drive = driveOf(util);

        scene.world().showSection(util.select().position(WINCH_MOUNT), Direction.DOWN);
        scene.idle(5);

        hosed(scene, WINCH);
        scene.world().showSection(util.select().position(WINCH), Direction.DOWN);
        scene.idle(5);
        // The socket is opened before it is shown so the nozzle can appear already docked.
        scene.world().modifyBlock(SOCKET, state -> state.setValue(BlockStateProperties.OPEN, true), false);
        scene.world().showSection(util.select().fromTo(TOWER_TANK, SOCKET), Direction.DOWN);
        scene.idle(8);

        ElementLink<WorldSectionElement> nozzle = scene.world().showIndependentSection(util.select().position(DOCKED), Direction.DOWN);
        // The nozzle is lowered to docked height at once, which puts its centre on END_DOCKED for
        // the following hose call.
        scene.world().moveSection(nozzle, DOCK_DROP, 0);
        scene.idle(8);
        hose(scene, WINCH, END_DOCKED, 0);

        scene.world().showSection(pump, Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(SOURCE), Direction.DOWN);
        scene.idle(5);
        // Tank contents are set directly, since pumping is not run; 24000 fills the source and the
        // 8000 added later shows what arrived.
        scene.world().modifyBlockEntity(SOURCE, FluidTankBlockEntity.class,
                be -> be.getTankInventory().fill(new FluidStack(Fluids.WATER, 24000), IFluidHandler.FluidAction.EXECUTE));
        scene.idle(10);

        scene.overlay().showText(60)
                .text("Hoses need a Mechanical Pump on the face opposite the mount")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(PUMP));
        scene.idle(70);

        scene.world().showSection(util.select().position(PUMP_COG), Direction.DOWN);
        scene.idle(5);
        // Brings back the shaft base hidden by open before the rest of the shaft is shown.
        scene.world().restoreBlocks(util.select().position(PUMP_SHAFT_BASE));
        scene.world().showSection(util.select().fromTo(PUMP_SHAFT_NEAR, PUMP_SHAFT_FAR), Direction.DOWN);
        scene.idle(15);

        // Pump at 64 and drive at -64; the pipe change is propagated afterwards so the network
        // around the pump reflects the new speed.
        pumpSpeed(scene, pump, drive, 64);
        scene.world().propagatePipeChange(PUMP);
        scene.effects().rotationSpeedIndicator(PUMP_COG);
        scene.overlay().showText(60)
                .text("Pump speed sets how far the pressure reaches...")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().centerOf(PUMP_COG));
        scene.idle(70);

        scene.overlay().showText(60)
                .text("...a hose only works once the pressure covers its whole length")
                .placeNearTarget()
                .pointAt(util.vector().topOf(WINCH));
        scene.idle(70);

        scene.overlay().showOutline(PonderPalette.GREEN, "socket", util.select().position(SOCKET), 70);
        scene.world().modifyBlockEntity(TOWER_TANK, FluidTankBlockEntity.class,
                be -> be.getTankInventory().fill(new FluidStack(Fluids.WATER, 8000), IFluidHandler.FluidAction.EXECUTE));
        scene.overlay().showText(60)
                .text("Docked in a Nozzle Socket, everything pumped goes into it")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(SOCKET));
        scene.idle(70);

        // Reversing only flips the sign; the same drive selection is reused.
        pumpSpeed(scene, pump, drive, -64);
        scene.world().propagatePipeChange(PUMP);
        scene.effects().rotationDirectionIndicator(PUMP_COG);
        scene.overlay().showText(60)
                .text("A reversed pump pulls Fluid back out through the hose")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(PUMP));
        scene.idle(70);

        // Forward flow is restored before the nozzle is pulled loose so the spray matches the
        // text.
        pumpSpeed(scene, pump, drive, 64);
        scene.world().propagatePipeChange(PUMP);

        scene.world().modifyBlock(DOCKED, state -> state.setValue(BlockStateProperties.POWERED, false), false);
        // Moves the nozzle from (2, 2.1875, 1) to (4, 1, 1), whose centre is END_F_LOOSE, over 20
        // ticks.
        drag(scene, nozzle, PULL_OUT_F, WINCH, END_DOCKED, END_F_LOOSE, 0, 20);
        // The falling-water particles start just under the loose nozzle's centre (y 1.2 against
        // 1.5), 3 per tick for 40 ticks.
        scene.effects().emitParticles(new Vec3(4.5, 1.2, 1.5),
                scene.effects().simpleParticleEmitter(ParticleTypes.FALLING_WATER, new Vec3(0, -0.15, 0)), 3, 40);
        scene.overlay().showText(60)
                .text("A loose nozzle sprays what is pumped, and the jet pushes it back")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(F_LOOSE));
        scene.idle(70);
    }

    /**
     * Connector scene: a hose runs from the winch to a connector on a tank, fluid is shown
     * entering and leaving, then a wrench prompt explains removal.
     */
    public static void connector(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "hose_connector", "Linking Hose Connectors to Winches");

        scene.world().showSection(util.select().position(TOWER_TANK), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(CONNECTOR), Direction.DOWN);
        scene.idle(10);

        scene.overlay().showText(60)
                .text("Hose Connectors attach to the face of any block that holds Fluids")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONNECTOR));
        scene.idle(70);

        scene.world().showSection(util.select().position(WINCH_MOUNT), Direction.DOWN);
        scene.idle(5);
        hosed(scene, WINCH);
        scene.world().showSection(util.select().position(WINCH), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(PUMP), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(SOURCE), Direction.DOWN);
        scene.world().modifyBlockEntity(SOURCE, FluidTankBlockEntity.class,
                be -> be.getTankInventory().fill(new FluidStack(Fluids.WATER, 24000), IFluidHandler.FluidAction.EXECUTE));
        scene.idle(10);

        scene.overlay().showControls(util.vector().topOf(WINCH), Pointing.DOWN, 30).rightClick().withItem(hoseItem());
        scene.idle(25);
        scene.overlay().showControls(util.vector().topOf(CONNECTOR), Pointing.DOWN, 30).rightClick().withItem(hoseItem());
        scene.idle(25);
        // END_DOCKED lies inside CONNECTOR's block space, because CONNECTOR shares SOCKET's
        // coordinates.
        hose(scene, WINCH, END_DOCKED, 0);
        HosePreviewStrands.attach(scene, CONNECTOR);

        scene.overlay().showText(60)
                .text("Right click a Hose Winch with a Hose, then the connector")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(WINCH));
        scene.idle(70);

        scene.world().showSection(util.select().position(PUMP_COG), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().fromTo(PUMP_SHAFT_NEAR, PUMP_SHAFT_FAR), Direction.DOWN);
        scene.idle(15);

        // pumpOf and driveOf build fresh selections on each call; they match the pump and drive
        // used in the fluid scene.
        pumpSpeed(scene, pumpOf(util), driveOf(util), 64);
        scene.world().propagatePipeChange(PUMP);
        scene.effects().rotationSpeedIndicator(PUMP_COG);

        scene.world().modifyBlockEntity(TOWER_TANK, FluidTankBlockEntity.class,
                be -> be.getTankInventory().fill(new FluidStack(Fluids.WATER, 8000), IFluidHandler.FluidAction.EXECUTE));
        scene.overlay().showText(60)
                .text("Fluid pumped through the hose enters the block behind the plate...")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONNECTOR));
        scene.idle(70);

        pumpSpeed(scene, pumpOf(util), driveOf(util), -64);
        scene.world().propagatePipeChange(PUMP);
        scene.effects().rotationDirectionIndicator(PUMP_COG);
        scene.overlay().showText(60)
                .text("...and a reversed pump pulls it back out the same way")
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONNECTOR));
        scene.idle(70);

        // The pump is stopped before the wrench prompt so nothing spins during removal.
        pumpSpeed(scene, pumpOf(util), driveOf(util), 0);
        scene.overlay().showControls(util.vector().topOf(CONNECTOR), Pointing.DOWN, 40).rightClick().withItem(new ItemStack(AllItems.WRENCH.get()));
        scene.idle(25);
        scene.overlay().showOutline(PonderPalette.RED, "connector", util.select().position(CONNECTOR), 60);
        scene.overlay().showText(70)
                .text("Using a Wrench on it removes the newest hose, then the connector itself")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONNECTOR));
        scene.idle(80);
    }

    /**
     * Rope connector scene: first a short winch → rope connector → hose connector chain, then the
     * plate is cleared and a long strip with nine rope connectors is shown to explain length and
     * hose-count limits.
     */
    public static void ropeConnector(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "hose_rope_connector", "Extending Hoses using Rope Connectors", PUMP_SHAFT_BASE);

        scene.world().showSection(util.select().fromTo(RELAY_MOUNT, RELAY), Direction.DOWN);
        scene.idle(10);

        scene.overlay().showText(60)
                .text("Rope Connectors can hold a Hose as well as a Rope")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(RELAY));
        scene.idle(70);

        scene.world().showSection(util.select().position(WINCH_MOUNT), Direction.DOWN);
        scene.idle(5);
        hosed(scene, WINCH);
        scene.world().showSection(util.select().position(WINCH), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(PUMP), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(SOURCE), Direction.DOWN);
        scene.world().modifyBlockEntity(SOURCE, FluidTankBlockEntity.class,
                be -> be.getTankInventory().fill(new FluidStack(Fluids.WATER, 24000), IFluidHandler.FluidAction.EXECUTE));
        scene.idle(10);
        scene.overlay().showControls(util.vector().topOf(WINCH), Pointing.DOWN, 30).rightClick().withItem(hoseItem());
        scene.idle(25);
        scene.overlay().showControls(util.vector().topOf(RELAY), Pointing.DOWN, 30).rightClick().withItem(hoseItem());
        scene.idle(25);

        // The winch's hose ends at END_RELAY on the rope connector; the onward hose is drawn
        // separately from point lists.
        hose(scene, WINCH, END_RELAY, 0);
        HosePreviewStrands.attach(scene, RELAY);
        scene.overlay().showText(60)
                .text("A winch can reel its Hose in to a Rope Connector...")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(RELAY));
        scene.idle(70);

        scene.world().showSection(util.select().position(RELAY_TANK), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(RELAY_CONNECTOR), Direction.DOWN);
        scene.idle(10);
        scene.overlay().showControls(util.vector().topOf(RELAY), Pointing.DOWN, 30).rightClick().withItem(hoseItem());
        scene.idle(25);
        scene.overlay().showControls(util.vector().topOf(RELAY_CONNECTOR), Pointing.DOWN, 30).rightClick().withItem(hoseItem());
        scene.idle(25);

        HosePreviewStrands.attach(scene, RELAY_CONNECTOR);
        // The second hose is a sagging curve from the rope connector's point to the far connector.
        // Its span (0, 0.375, -2) has length about 2.03, which gives 3 segments and 4 points.
        HosePreviewStrands.draw(scene, RELAY_CONNECTOR, sagging(END_RELAY, END_RELAY_FAR));
        scene.overlay().showText(60)
                .text("...and a second Hose carries on to a Hose Connector")
                .placeNearTarget()
                .pointAt(util.vector().topOf(RELAY_CONNECTOR));
        scene.idle(70);

        scene.world().showSection(util.select().position(PUMP_COG), Direction.DOWN);
        scene.idle(5);
        scene.world().restoreBlocks(util.select().position(PUMP_SHAFT_BASE));
        scene.world().showSection(util.select().fromTo(PUMP_SHAFT_NEAR, PUMP_SHAFT_FAR), Direction.DOWN);
        scene.idle(15);

        pumpSpeed(scene, pumpOf(util), driveOf(util), 64);
        scene.world().propagatePipeChange(PUMP);
        scene.effects().rotationSpeedIndicator(PUMP_COG);
        scene.world().modifyBlockEntity(RELAY_TANK, FluidTankBlockEntity.class,
                be -> be.getTankInventory().fill(new FluidStack(Fluids.WATER, 8000), IFluidHandler.FluidAction.EXECUTE));
        scene.overlay().showText(60)
                .text("Fluid follows the chain of hoses to the last connector or nozzle")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(RELAY_CONNECTOR));
        scene.idle(70);

        scene.overlay().showText(60)
                .text("Each Rope Connector holds at most 2 Hoses, one in and one out")
                .placeNearTarget()
                .pointAt(util.vector().topOf(RELAY));
        scene.idle(70);

        // Hides every shown section and turns the camera so the long strip along x can be shown
        // next.
        scene.world().hideSection(util.select().everywhere(), Direction.UP);
        scene.idle(30);
        scene.rotateCameraY(-90);
        scene.idle(30);

        // Structure position of the run's winch; it appears at x = 2 once the strip is shifted.
        final BlockPos RUN_WINCH = new BlockPos(RUN_WINCH_X, 2, 2);
        Selection RUN_PUMP = util.select().position(RUN_WINCH_X, 3, 2);
        Selection RUN_DRIVE = util.select().position(RUN_WINCH_X, 3, 1).add(util.select().fromTo(RUN_WINCH_X, 1, 1, RUN_WINCH_X, 2, 1));
        // One independent strip covers the whole run from x = 6 to 40 so a single moveSection can
        // scroll everything; blocks shown later join it through merge.
        ElementLink<WorldSectionElement> strip = scene.world().showIndependentSection(
                util.select().fromTo(RUN_WINCH_X - 2, 0, 0, RUN_END_X + 2, 0, 4), Direction.DOWN);
        // Shifts the strip by -6 so x = 8 lines up with on-screen x = 2.
        scene.world().moveSection(strip, new Vec3(RUN_SHIFT, 0, 0), 0);
        scene.idle(20);

        // Mount first, then the coiled winch, pump, source and drive, each merged into the strip
        // so they scroll with it.
        merge(scene, strip, util.select().position(RUN_WINCH_X, 1, 2));
        scene.idle(4);
        hosed(scene, RUN_WINCH);
        merge(scene, strip, util.select().position(RUN_WINCH));
        scene.idle(4);
        merge(scene, strip, RUN_PUMP);
        scene.idle(4);
        merge(scene, strip, util.select().position(RUN_WINCH_X, 4, 2));
        scene.idle(4);
        merge(scene, strip, RUN_DRIVE);
        scene.idle(15);

        // On-screen x of the winch centre: 8 - 6 + 0.5 = 2.5. The green line then spans 28 blocks
        // to 30.5.
        final double WINCH_X = RUN_WINCH_X + RUN_SHIFT + 0.5;
        scene.overlay().showLine(PonderPalette.GREEN, new Vec3(WINCH_X, 3, 2.5), new Vec3(WINCH_X + 28, 3, 2.5), 90);
        scene.overlay().showText(80)
                .text("A single Hose stretches up to 28 Blocks by default")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(RUN_WINCH_X + RUN_SHIFT, 2, 2)));
        scene.idle(90);

        // Stays null only during the first pass, which draws with hose instead of reading it;
        // later passes chain from the previous attachment point.
        Vec3 previous = null;
        for (int k = 1; k <= RUN_RELAYS; k++) {
            // k = 1 to 9 gives relays at x = 11, 14, …, 35.
            int x = RUN_WINCH_X + RUN_STEP * k;
            BlockPos relay = new BlockPos(x, 2, 2);
            merge(scene, strip, util.select().position(x, 1, 2));
            // The first two relays appear at 6-tick gaps and the rest at 3, speeding up the
            // build-out.
            scene.idle(k <= 2 ? 6 : 3);
            merge(scene, strip, util.select().position(relay));
            scene.idle(k <= 2 ? 6 : 3);

            // Attachment point on each relay, at the same height as END_RELAY, in structure
            // coordinates.
            Vec3 attach = new Vec3(x + 0.5, 2.3125, 2.5);
            HosePreviewStrands.attach(scene, relay);

            // The winch's own hose goes to the first relay. Its span (3, -0.1875, 0) has length
            // about 3.01, so it uses 4 segments and full sag.
            if (k == 1) hose(scene, RUN_WINCH, attach, 0);
            else HosePreviewStrands.draw(scene, relay, sagging(previous, attach));

            previous = attach;
            scene.idle(k == 1 ? 10 : 2);
        }
        scene.idle(10);

        // Scrolls the strip left by 27 blocks over 110 ticks so the far end comes into view;
        // afterwards on-screen x = 2 holds the relay at x = 35.
        scene.world().moveSection(strip, new Vec3(-RUN_STEP * RUN_RELAYS, 0, 0), 110);
        scene.idle(120);

        scene.overlay().showText(70)
                .text("A chain can pass through up to 16 Hoses")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(RUN_WINCH_X + RUN_SHIFT, 2, 2)));
        scene.idle(80);

        // End tank and connector at x = 38 appear at on-screen x = 38 - 6 - 27 = 5.
        merge(scene, strip, util.select().position(RUN_END_X, 1, 2));
        scene.idle(8);
        merge(scene, strip, util.select().position(RUN_END_X, 2, 2));
        scene.idle(8);
        HosePreviewStrands.attach(scene, new BlockPos(RUN_END_X, 2, 2));
        // The last hose runs from the relay at x = 35.5 to the end connector at 38.5, 0.375
        // higher. Its length is about 3.02, which gives 4 segments.
        HosePreviewStrands.draw(scene, new BlockPos(RUN_END_X, 2, 2), sagging(previous, new Vec3(RUN_END_X + 0.5, 2.6875, 2.5)));
        scene.idle(20);

        // The run's own pump and drive are set, and propagation starts from its pump position, not
        // PUMP.
        pumpSpeed(scene, RUN_PUMP, RUN_DRIVE, 64);
        scene.world().propagatePipeChange(new BlockPos(RUN_WINCH_X, 3, 2));
        scene.world().modifyBlockEntity(new BlockPos(RUN_END_X, 1, 2), FluidTankBlockEntity.class,
                be -> be.getTankInventory().fill(new FluidStack(Fluids.WATER, 8000), IFluidHandler.FluidAction.EXECUTE));
        // The end tank is filled by hand; on-screen x = 5 in the pointer is the shifted position
        // of x = 38.
        scene.overlay().showText(70)
                .text("Fluid reaches the last Tank no matter how many Rope Connectors it crosses")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(5, 1, 2)));
        scene.idle(80);
    }

    /**
     * Connector speed scene: the same winch-to-connector setup is driven first at SLOW_RPM (8) and
     * then at 64, with the tank filled only at the higher speed, to show that reach depends on
     * pump speed.
     */
    public static void connectorSpeed(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "hose_connector_speed", "Pumping Fluids through Hose Connectors");

        scene.world().showSection(util.select().position(TOWER_TANK), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(CONNECTOR), Direction.DOWN);
        scene.world().showSection(util.select().position(WINCH_MOUNT), Direction.DOWN);
        scene.idle(5);
        hosed(scene, WINCH);
        scene.world().showSection(util.select().position(WINCH), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(PUMP), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(SOURCE), Direction.DOWN);
        scene.world().modifyBlockEntity(SOURCE, FluidTankBlockEntity.class,
                be -> be.getTankInventory().fill(new FluidStack(Fluids.WATER, 24000), IFluidHandler.FluidAction.EXECUTE));
        scene.idle(10);
        hose(scene, WINCH, END_DOCKED, 0);
        HosePreviewStrands.attach(scene, CONNECTOR);

        scene.world().showSection(util.select().position(PUMP_COG), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().fromTo(PUMP_SHAFT_NEAR, PUMP_SHAFT_FAR), Direction.DOWN);
        scene.idle(10);
        scene.overlay().showText(60)
                .text("Hose Connectors only move Fluids as far as the pump can push")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONNECTOR));
        scene.idle(70);

        // 8 rpm, the same value the winch scenes use as their slow speed; no tank fill follows, so
        // nothing arrives.
        pumpSpeed(scene, pumpOf(util), driveOf(util), SLOW_RPM);
        scene.world().propagatePipeChange(PUMP);
        scene.effects().rotationSpeedIndicator(PUMP_COG);
        scene.overlay().showText(60)
                .text("At low speed the Fluid stops short of the connector")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONNECTOR));
        scene.idle(70);

        pumpSpeed(scene, pumpOf(util), driveOf(util), 64);
        scene.world().propagatePipeChange(PUMP);
        scene.effects().rotationSpeedIndicator(PUMP_COG);
        scene.world().modifyBlockEntity(TOWER_TANK, FluidTankBlockEntity.class,
                be -> be.getTankInventory().fill(new FluidStack(Fluids.WATER, 8000), IFluidHandler.FluidAction.EXECUTE));
        scene.overlay().showText(60)
                .text("At high speed it reaches the end of the Hose")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONNECTOR));
        scene.idle(70);

        // The reversed speed is -8, the slow value again.
        pumpSpeed(scene, pumpOf(util), driveOf(util), -SLOW_RPM);
        scene.world().propagatePipeChange(PUMP);
        scene.effects().rotationDirectionIndicator(PUMP_COG);
        scene.overlay().showText(60)
                .text("A reversed pump needs that same speed to pull Fluids back")
                .placeNearTarget()
                .pointAt(util.vector().topOf(CONNECTOR));
        scene.idle(70);
    }

    /**
     * Link scene: two hose connectors on separate tanks are joined by one drawn hose with no
     * winch, and a pump behind connector A is driven.
     */
    public static void connectorLink(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "hose_connector_link", "Linking Fluids using Hose Connectors");

        scene.world().showSection(util.select().position(LINK_TANK), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(LINK_PUMP), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(LINK_A), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(LINK_B_TANK), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(LINK_B), Direction.DOWN);
        scene.idle(10);

        scene.overlay().showText(60)
                .text("A Hose can join two Hose Connectors directly, no Winch needed")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(LINK_A));
        scene.idle(70);

        scene.overlay().showControls(util.vector().topOf(LINK_A), Pointing.DOWN, 30).rightClick().withItem(hoseItem());
        scene.idle(25);
        scene.overlay().showControls(util.vector().topOf(LINK_B), Pointing.DOWN, 30).rightClick().withItem(hoseItem());
        scene.idle(25);
        HosePreviewStrands.attach(scene, LINK_A);
        HosePreviewStrands.attach(scene, LINK_B);
        // The curve runs from A at z = 4.5 down to B at z = 0.5, with length about 4.12, so 5
        // segments.
        HosePreviewStrands.draw(scene, LINK_B, sagging(END_LINK_A, END_LINK_B));
        scene.overlay().showText(60)
                .text("Right click one connector with a Hose, then the other")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(LINK_B));
        scene.idle(70);

        scene.world().showSection(util.select().position(LINK_COG), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(LINK_SHAFT), Direction.DOWN);
        scene.idle(15);

        // This scene uses its own pump and drive positions, so the selections are built inline
        // instead of through pumpOf and driveOf.
        pumpSpeed(scene, util.select().position(LINK_PUMP), util.select().position(LINK_COG).add(util.select().position(LINK_SHAFT)), 64);
        scene.world().propagatePipeChange(LINK_PUMP);
        scene.effects().rotationSpeedIndicator(LINK_COG);

        scene.world().modifyBlockEntity(LINK_TANK, FluidTankBlockEntity.class,
                be -> be.getTankInventory().fill(new FluidStack(Fluids.WATER, 8000), IFluidHandler.FluidAction.EXECUTE));
        scene.overlay().showText(60)
                .text("A Pump behind one connector pushes Fluids through the Hose...")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(LINK_A));
        scene.idle(70);

        // Only B's tank is filled for the second text; A's tank was filled for the first.
        scene.world().modifyBlockEntity(LINK_B_TANK, FluidTankBlockEntity.class,
                be -> be.getTankInventory().fill(new FluidStack(Fluids.WATER, 8000), IFluidHandler.FluidAction.EXECUTE));
        scene.overlay().showText(60)
                .text("...into whatever holds Fluids behind the other connector")
                .placeNearTarget()
                .pointAt(util.vector().topOf(LINK_B));
        scene.idle(70);

        scene.overlay().showText(60)
                .text("Each Hose Connector holds a single Hose and cannot relay to another")
                .colored(PonderPalette.RED)
                .placeNearTarget()
                .pointAt(util.vector().topOf(LINK_A));
        scene.idle(70);
    }

    /**
     * Shows a selection falling down and merges it into the given strip element, so later moves of
     * the strip carry it too.
     */
    private static void merge(CreateSceneBuilder scene, ElementLink<WorldSectionElement> strip, Selection selection) {
        scene.world().showSectionAndMerge(selection, Direction.DOWN, strip);
    }

    /**
     * Socket scene: opens a lone socket, drops a nozzle into it, swaps the mount for a fluid tank,
     * then uses a lever to pop the nozzle out.
     */
    public static void socket(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "nozzle_socket", "Docking Nozzles in Nozzle Sockets");

        scene.world().showSection(util.select().position(SOCKET_MOUNT), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(SOCKET_ALONE), Direction.DOWN);
        scene.idle(10);

        scene.overlay().showText(60)
                .text("Nozzle Sockets hold a nozzle upright and take its Fluid")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(SOCKET_ALONE));
        scene.idle(70);

        scene.overlay().showControls(util.vector().topOf(SOCKET_ALONE), Pointing.DOWN, 30).rightClick();
        scene.idle(10);
        // The lid opens at once after the click prompt; the OPEN property drives the open look.
        scene.world().modifyBlock(SOCKET_ALONE, state -> state.setValue(BlockStateProperties.OPEN, true), false);
        scene.overlay().showText(50)
                .text("Right click the lid to open it")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(SOCKET_ALONE));
        scene.idle(55);

        ElementLink<WorldSectionElement> nozzle = scene.world().showIndependentSection(util.select().position(NOZZLE_ALONE), Direction.DOWN);
        scene.idle(15);
        // Lowers the nozzle from y = 3 to 2.1875 over 12 ticks, the docked height used elsewhere
        // in this class.
        scene.world().moveSection(nozzle, DOCK_DROP, 12);
        scene.overlay().showText(60)
                .text("A nozzle that comes near an open socket docks itself")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(SOCKET_ALONE));
        scene.idle(70);

        scene.overlay().showText(60)
                .text("Alone, a socket stores Water in its own tank")
                .placeNearTarget()
                .pointAt(util.vector().topOf(SOCKET_ALONE));
        scene.idle(70);

        // Replaces the mount block in place with a default Fluid Tank, then fills it so the
        // redirect is visible.
        scene.world().setBlock(SOCKET_MOUNT, AllBlocks.FLUID_TANK.getDefaultState(), true);
        scene.idle(5);
        scene.world().modifyBlockEntity(SOCKET_MOUNT, FluidTankBlockEntity.class,
                be -> be.getTankInventory().fill(new FluidStack(Fluids.WATER, 8000), IFluidHandler.FluidAction.EXECUTE));
        scene.overlay().showText(60)
                .text("With a Fluid Tank behind it, the Fluid goes there instead")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(SOCKET_MOUNT));
        scene.idle(70);

        scene.world().showSection(util.select().position(SCAFFOLD), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(LEVER), Direction.DOWN);
        scene.idle(10);

        scene.overlay().showControls(util.vector().topOf(LEVER), Pointing.DOWN, 30).rightClick();
        scene.idle(10);
        scene.world().toggleRedstonePower(util.select().position(LEVER));
        scene.effects().indicateRedstone(LEVER);
        // Raises the nozzle one block over 8 ticks, from 2.1875 to 3.1875, to show it being pushed
        // out.
        scene.world().moveSection(nozzle, new Vec3(0, 1.0, 0), 8);
        scene.overlay().showText(60)
                .text("A Redstone signal shuts docking and pops the nozzle out")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(SOCKET_ALONE));
        scene.idle(70);
    }

    /**
     * Boiler scene: a socket above a boiler body takes a nozzle, and the overlays show water going
     * into the boiler, then stored in the socket and drawn by the firebox.
     */
    public static void boiler(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "nozzle_socket_boiler", "Watering Boilers through Nozzle Sockets");

        scene.world().showSection(util.select().fromTo(LEGS_FROM, LEGS_TO), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().position(FIREBOX), Direction.DOWN);
        scene.idle(5);
        scene.world().showSection(util.select().fromTo(BODY_FIRST, BODY_LAST), Direction.DOWN);
        scene.idle(10);
        scene.world().showSection(util.select().position(BOILER_SOCKET), Direction.DOWN);
        scene.idle(10);
        // Opened only after it is shown, so the socket drops in closed and then opens.
        scene.world().modifyBlock(BOILER_SOCKET, state -> state.setValue(BlockStateProperties.OPEN, true), false);

        scene.overlay().showText(60)
                .text("A Nozzle Socket touching a Boiler Body is a water inlet")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(BOILER_SOCKET));
        scene.idle(70);

        ElementLink<WorldSectionElement> nozzle = scene.world().showIndependentSection(util.select().position(BOILER_NOZZLE), Direction.DOWN);
        scene.idle(15);
        // The nozzle drops 0.3125 over 12 ticks, from y = 4 to 3.6875.
        scene.world().moveSection(nozzle, new Vec3(0, -0.3125, 0), 12);
        scene.idle(15);

        // The blue line runs from the nozzle down into the body to show the flow path.
        scene.overlay().showLine(PonderPalette.BLUE, new Vec3(2.5, 4.2, 2.5), new Vec3(2.5, 2.6, 2.5), 60);
        scene.overlay().showText(60)
                .text("A docked nozzle pours its Water through the socket into the boiler")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(BOILER_SOCKET));
        scene.idle(70);

        // The nozzle is hidden upward before the no-nozzle case is explained.
        scene.world().hideIndependentSection(nozzle, Direction.UP);
        scene.idle(10);
        scene.overlay().showOutline(PonderPalette.BLUE, "socket", util.select().position(BOILER_SOCKET), 60);
        scene.overlay().showText(60)
                .text("Without a nozzle the socket keeps Water in its own tank...")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(BOILER_SOCKET));
        scene.idle(70);

        scene.overlay().showOutline(PonderPalette.BLUE, "firebox", util.select().position(FIREBOX), 60);
        // The line runs from the socket down to the firebox top.
        scene.overlay().showLine(PonderPalette.BLUE, new Vec3(2.5, 3.4, 2.5), new Vec3(1.5, 2.6, 2.5), 60);
        scene.overlay().showText(60)
                .text("...and the Firebox draws from it until the boiler is full")
                .placeNearTarget()
                .pointAt(util.vector().topOf(FIREBOX));
        scene.idle(70);

        scene.overlay().showOutline(PonderPalette.RED, "body", util.select().fromTo(BODY_FIRST, BODY_LAST), 60);
        scene.overlay().showText(60)
                .text("A Boiler Body only takes in Water")
                .attachKeyFrame()
                .colored(PonderPalette.RED)
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(3, 2, 2)));
        scene.idle(70);
    }

    /**
     * Pump selection for scenes that use the PUMP tower.
     */
    private static Selection pumpOf(SceneBuildingUtil util) {
        return util.select().position(PUMP);
    }

    /**
     * Cog plus the full shaft column from y = 0 to y = 2, so it also covers PUMP_SHAFT_FAR.
     */
    private static Selection driveOf(SceneBuildingUtil util) {
        return util.select().position(PUMP_COG).add(util.select().fromTo(PUMP_SHAFT_BASE, PUMP_SHAFT_NEAR));
    }

    /**
     * The pump gets the given speed and the drive gets its negative. For example 64 gives a pump
     * at 64 and a drive at -64; 0 stops both.
     */
    private static void pumpSpeed(CreateSceneBuilder scene, Selection pump, Selection drive, float speed) {
        scene.world().setKineticSpeed(pump, speed);
        scene.world().setKineticSpeed(drive, -speed);
    }

    /**
     * Restores the bottom drive block hidden by open, then slides the reel shaft and middle block
     * in from the east. Call it only in scenes opened with STAND_COG_LOW as the sunk block.
     */
    private static void showDrive(CreateSceneBuilder scene, SceneBuildingUtil util) {
        scene.world().restoreBlocks(util.select().position(STAND_COG_LOW));
        scene.world().showSection(util.select().position(STAND_REEL_NEAR), Direction.EAST);
        scene.idle(5);
        scene.world().showSection(util.select().position(STAND_COG_MID), Direction.EAST);
    }

    /**
     * The winch, reel shaft and bottom block get rpm, and the middle block between them gets -rpm.
     * For example setSpin(-8) leaves the middle block at +8 and the others at -8.
     */
    private static void setSpin(CreateSceneBuilder scene, SceneBuildingUtil util, float rpm) {
        scene.world().setKineticSpeed(util.select().position(STAND).add(util.select().position(STAND_REEL_NEAR)).add(util.select().position(STAND_COG_LOW)), rpm);
        scene.world().setKineticSpeed(util.select().position(STAND_COG_MID), -rpm);
    }

    /**
     * Sets the winch's HAS_COIL state and gives its block entity a strand flag so it shows a coil
     * before any hose is drawn. Later hose calls replace the tag contents.
     */
    private static void hosed(CreateSceneBuilder scene, BlockPos winch) {
        scene.world().modifyBlock(winch, state -> state.setValue(HoseWinchBlock.HAS_COIL, true), false);
        coil(scene, winch);
    }

    /**
     * The tag carries only HasStrand, with no points or length, and is applied through readClient
     * just as the scene's client would receive it.
     */
    private static void coil(CreateSceneBuilder scene, BlockPos winch) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("HasStrand", true);
        scene.world().modifyBlockEntity(winch, HoseWinchBlockEntity.class,
                be -> be.readClient(tag, be.getLevel().registryAccess()));
    }

    /**
     * Builds a fresh stack of the registered Hose each time, for hand-held icons on click prompts.
     */
    private static ItemStack hoseItem() {
        return new ItemStack(LoconauticsRegistries.HOSE.get());
    }

    /**
     * Slides the nozzle by delta over ticks and redraws the hose once per tick from `from` toward
     * `to`, so the whole call lasts `ticks` ticks. delta has to equal to - from, or the strand end
     * drifts away from the nozzle.
     */
    private static void drag(CreateSceneBuilder scene, ElementLink<WorldSectionElement> nozzle, Vec3 delta, BlockPos winch, Vec3 from, Vec3 to, float speed, int ticks) {
        scene.world().moveSection(nozzle, delta, ticks);
        // With ticks = 20 the lerp fractions run 0.10, 0.15, … 1.00, and the last two steps are
        // both clamped to 1.0. ticks of 0 or less draw nothing and still start the move.
        for (int i = 1; i <= ticks; i++) {
            // The `speed` value is written into every redraw, so the reel animates at that speed
            // only while the drag lasts.
            hose(scene, winch, from.lerp(to, Math.min(1.0, (double) (i + HOSE_LEAD_TICKS) / ticks)), speed);
            scene.idle(1);
        }
    }

    /**
     * Returns points from `from` to `to` along a straight line lowered by a sine dip, in the same
     * world coordinates as its inputs; used for strands that are not drawn from a winch.
     */
    private static List<Vec3> sagging(Vec3 from, Vec3 to) {
        Vec3 span = to.subtract(from);
        // About one segment per block, with at least 2. For example a 3.02-block span gives ceil =
        // 4 segments and 5 points, and identical endpoints still give 3 points.
        int segments = Math.max(2, (int) Math.ceil(span.length()));
        List<Vec3> points = new ArrayList<>();
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            // The dip is 0 at both ends and deepest mid-span, up to 0.4 blocks; spans under 3
            // blocks sag in proportion, so a 1.5-block span dips at most 0.2.
            double sag = -0.4 * Math.sin(Math.PI * t) * Math.min(1.0, span.length() / 3.0);
            points.add(new Vec3(from.x + span.x * t, from.y + span.y * t + sag, from.z + span.z * t));
        }
        return points;
    }

    /**
     * Computes a sagging strand from the winch centre to `end` in coordinates local to the winch
     * block, packs it into a client tag with the length and speed, and loads it into the winch
     * block entity. `end` is in scene coordinates; the winch position is subtracted here.
     */
    private static void hose(CreateSceneBuilder scene, BlockPos winch, Vec3 end, float speed) {
        // Strand start is the centre of the winch block, in block-local coordinates.
        Vec3 start = new Vec3(0.5, 0.5, 0.5);
        // For example winch (2, 2, 2) and end (2.5, 1.5, 0.5): (0.5, -0.5, -1.5) minus the centre
        // gives (0, -1, -2), length √5 ≈ 2.24.
        Vec3 span = end.subtract(winch.getX(), winch.getY(), winch.getZ()).subtract(start);
        // At least 2 segments and about one per block: √5 gives 3 segments, so 4 points and 12
        // ints.
        int segments = Math.max(2, (int) Math.ceil(span.length()));
        // Three ints per point, x, y and z in order, matching the index math below.
        int[] packed = new int[(segments + 1) * 3];
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            // Same dip as sagging: in the √5 example the second point sinks by 0.4 × sin(60°) ×
            // 0.745 ≈ 0.26.
            double sag = -0.4 * Math.sin(Math.PI * t) * Math.min(1.0, span.length() / 3.0);
            // Clamps each point to world height 1.1, shifted into local space by subtracting the
            // winch y, so the strand stays just above y = 1. For a winch at y = 2 the floor is
            // -0.9.
            double y = Math.max(start.y + span.y * t + sag, 1.1 - winch.getY());
            // Floats are stored as raw int bits so the whole point list fits in one int array tag.
            packed[i * 3] = Float.floatToIntBits((float) (start.x + span.x * t));
            packed[i * 3 + 1] = Float.floatToIntBits((float) y);
            packed[i * 3 + 2] = Float.floatToIntBits((float) (start.z + span.z * t));
        }
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("HasStrand", true);
        // Straight-line distance from the winch centre to the end, not the length along the curve.
        tag.putFloat("Length", (float) span.length());
        tag.putFloat("Speed", speed);
        tag.putIntArray("PonderPts", packed);
        // Applied as a client-side read of the tag, replacing whatever strand the block entity
        // showed before.
        scene.world().modifyBlockEntity(winch, HoseWinchBlockEntity.class,
                be -> be.readClient(tag, be.getLevel().registryAccess()));
    }

    /**
     * Titles the scene, sets a 5×5 base plate at offset 0,0, shows it and waits 5 ticks before the
     * scene's own steps.
     */
    private static CreateSceneBuilder open(SceneBuilder builder, String id, String title) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title(id, title);
        scene.configureBasePlate(0, 0, 5);
        scene.showBasePlate();
        scene.idle(5);
        return scene;
    }

    /**
     * Like the plain overload, but first puts a snow block at `sunk` so that spot shows as snow in
     * the plate; scenes bring back the structure's block there with restoreBlocks before showing
     * the blocks above it.
     */
    private static CreateSceneBuilder open(SceneBuilder builder, String id, String title, BlockPos sunk) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title(id, title);
        scene.configureBasePlate(0, 0, 5);
        // Placed before showBasePlate so the snow is already there when the plate appears.
        scene.world().setBlock(sunk, Blocks.SNOW_BLOCK.defaultBlockState(), false);
        scene.showBasePlate();
        scene.idle(5);
        return scene;
    }
}
