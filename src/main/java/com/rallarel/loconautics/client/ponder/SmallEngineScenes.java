/*
 * Builds five Ponder scenes for the small combustion engine: one engine alone, fueling through
 * pipes, joining engines into a row, redstone control and panel control. Each public scene method
 * starts with open, then reveals schematic sections and shows text, with idle calls setting the
 * pacing in ticks. Engines are not simulated. The helpers join and drive write the block state
 * part and the block entity NBT directly, and drive also sets the shown rotation speed. Sections
 * are revealed one block low by ground and raised by lift, and the feet and fuel line can only be
 * shown after that lift.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.cerisene.CeriseneBlocks;
import com.rallarel.loconautics.content.combustion.EnginePart;
import com.rallarel.loconautics.content.combustion.SmallEngineBlock;
import com.rallarel.loconautics.content.combustion.SmallEngineBlockEntity;
import com.rallarel.loconautics.content.combustion.SmallEngineTuning;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panellever.LeverPart;
import com.rallarel.loconautics.content.controls.panelswitch.SwitchPart;
import com.rallarel.loconautics.content.controls.panelvalve.ValvePart;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.redstone.analogLever.AnalogLeverBlockEntity;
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
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Holds no state; every method is static and works only through the builder passed in, so the
 * scenes share nothing but the constants below.
 */
public class SmallEngineScenes {

    /**
     * Ceiling for every speed that drive sets. The rpm written is TOP_RPM times
     * SmallEngineTuning.speedFraction of the signal, so a fraction of 0.5 would give 128 RPM.
     */
    private static final float TOP_RPM = 256;
    /**
     * Speed given to the pump, cog and shafts of the feed line so the pump visibly moves fuel. It
     * is independent of the engine speed.
     */
    private static final float PUMP_RPM = 32;
    /**
     * Signal strength used for off. switchTo writes it as the switch value when on, and as the
     * engine signal when off.
     */
    private static final int OFF = 15;
    /**
     * Amount poured into the tank by fill, in FluidStack units (millibuckets), so 24 buckets.
     */
    private static final int TANK_FILL = 24000;

    /**
     * Layout of the single scene: the lone engine and its two output blocks lie in a line along x,
     * and they are revealed and spun as one selection from LONE to LONE_END.
     */
    private static final BlockPos LONE = new BlockPos(3, 1, 2);
    private static final BlockPos LONE_OUT = new BlockPos(4, 1, 2);
    private static final BlockPos LONE_END = new BlockPos(5, 1, 2);

    /**
     * Three-engine row one block up along x, with OUT past FRONT. Feet sit under BACK and FRONT
     * but not MIDDLE, because PIPE occupies the spot under MIDDLE.
     */
    private static final BlockPos BACK = new BlockPos(2, 2, 1);
    private static final BlockPos MIDDLE = new BlockPos(3, 2, 1);
    private static final BlockPos FRONT = new BlockPos(4, 2, 1);
    private static final BlockPos OUT = new BlockPos(5, 2, 1);
    private static final BlockPos FOOT_BACK = new BlockPos(2, 1, 1);
    private static final BlockPos FOOT_FRONT = new BlockPos(4, 1, 1);

    /**
     * Fuel supply: PIPE under MIDDLE, PUMP beside it, COG and the shafts from SHAFT_NEAR to
     * SHAFT_FAR that turn the pump, and a tank column from TANK_LOW to TANK_HIGH.
     */
    private static final BlockPos PIPE = new BlockPos(3, 1, 1);
    private static final BlockPos PUMP = new BlockPos(3, 1, 2);
    private static final BlockPos COG = new BlockPos(2, 1, 2);
    private static final BlockPos SHAFT_NEAR = new BlockPos(2, 1, 3);
    private static final BlockPos SHAFT_FAR = new BlockPos(2, 1, 5);
    private static final BlockPos TANK_LOW = new BlockPos(3, 1, 3);
    private static final BlockPos TANK_HIGH = new BlockPos(3, 3, 3);

    /**
     * Analog lever of the redstone scene. power writes its State NBT and drives the row with the
     * same value.
     */
    private static final BlockPos LEVER_BASE = new BlockPos(3, 1, 0);
    private static final BlockPos LEVER = new BlockPos(3, 2, 0);

    /**
     * Casing column and the panel block beside it for the panel scene. Every panel helper edits
     * the PanelBlockEntity at PANEL.
     */
    private static final BlockPos CASING_LOW = new BlockPos(1, 1, 4);
    private static final BlockPos CASING_HIGH = new BlockPos(1, 2, 4);
    private static final BlockPos PANEL = new BlockPos(1, 2, 3);

    /**
     * drive with signal 0 and LONE as the only member makes LONE the head of a one-engine row. Its
     * NBT gets Active 1 when running, and LONE through LONE_END spin at the derived rpm.
     */
    public static void single(SceneBuilder sb, SceneBuildingUtil u) {
        CreateSceneBuilder s = open(sb, "small_engine_single",
                "Generating Rotational Force using Small Combustion Engines");

        s.world().showSection(u.select().position(LONE), Direction.DOWN);
        s.idle(15);
        s.overlay().showText(70)
                .text("Small Combustion Engines burn liquid fuel to generate Rotational Force")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(u.vector().topOf(LONE));
        s.idle(80);

        s.overlay().showControls(u.vector().topOf(LONE), Pointing.DOWN, 40)
                .rightClick()
                .withItem(new ItemStack(CeriseneBlocks.CERISENE_BUCKET.get()));
        s.idle(25);
        s.overlay().showText(60)
                .text("Right click it with a bucket of fuel to fill its tank")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(u.vector().topOf(LONE));
        s.idle(70);

        s.world().showSection(u.select().fromTo(LONE_OUT, LONE_END), Direction.WEST);
        s.idle(10);
        // The selection covers the engine and both output blocks, so all three turn together.
        Selection turning = u.select().fromTo(LONE, LONE_END);
        drive(s, u, 0, turning, LONE);
        s.effects().rotationSpeedIndicator(LONE_OUT);
        s.overlay().showText(70)
                .text("Rotational Force will be output through the shaft on its front")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(u.vector().topOf(LONE_OUT));
        s.idle(80);
        s.overlay().showText(60)
                .text("At most it provides 256 RPM and 8192 Stress Units")
                .placeNearTarget()
                .pointAt(u.vector().topOf(LONE_OUT));
        s.idle(70);

        s.overlay().showOutline(PonderPalette.GREEN, "fuel", u.select().position(LONE), 60);
        s.overlay().showText(60)
                .text("Cerisene is the best fuel, while Lava is the weakest")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(u.vector().topOf(LONE));
        s.idle(70);

        s.overlay().showControls(u.vector().blockSurface(LONE, Direction.NORTH), Pointing.RIGHT, 40)
                .rightClick()
                .withItem(AllItems.GOGGLES.asStack());
        s.idle(25);
        s.overlay().showText(70)
                .text("Engineer's Goggles will show whether it is running or out of fuel")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(u.vector().blockSurface(LONE, Direction.NORTH));
        s.idle(80);
    }

    public static void pipes(SceneBuilder sb, SceneBuildingUtil u) {
        CreateSceneBuilder s = open(sb, "small_engine_pipes", "Fueling Engines using Pipes");

        // Before anything is shown, the pump spot holds a plain Z-axis pipe, so the first pipe run
        // has nothing to drive it. The false argument skips particles.
        s.world().setBlock(PUMP, AllBlocks.FLUID_PIPE.get().getAxisState(Direction.Axis.Z), false);
        // Only MIDDLE is used here, so it is set to the SINGLE part whatever part the schematic
        // gives it.
        join(s, u, EnginePart.SINGLE, MIDDLE);

        ElementLink<WorldSectionElement> engine = ground(s, u, u.select().position(MIDDLE));
        s.idle(20);
        // The engine is still drawn one block low after ground, so the arrow targets the bottom of
        // MIDDLE.below(), where it appears.
        s.overlay().showText(60)
                .text("Fuel is received through the bottom of the engine")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(u.vector().blockSurface(MIDDLE.below(), Direction.DOWN));
        s.idle(30);
        // It must be lifted before the pipes are shown, because PIPE sits exactly where the
        // lowered engine is drawn.
        lift(s, u, engine);
        s.idle(40);

        // Same steps as fuelLine, but split by text and with the pump still a plain pipe.
        s.world().showSection(u.select().fromTo(TANK_LOW, TANK_HIGH), Direction.DOWN);
        s.idle(5);
        fill(s);
        s.idle(10);
        s.world().showSection(u.select().fromTo(PIPE, PUMP), Direction.NORTH);
        s.idle(15);
        s.overlay().showText(60)
                .text("A Fluid Tank and Pipes can supply it")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(u.vector().topOf(PIPE));
        s.idle(70);

        s.overlay().showOutline(PonderPalette.RED, "pipes", u.select().fromTo(PIPE, PUMP), 60);
        s.overlay().showText(60)
                .text("Pipes alone will not move any fuel")
                .attachKeyFrame()
                .colored(PonderPalette.RED)
                .placeNearTarget()
                .pointAt(u.vector().topOf(PUMP));
        s.idle(70);

        // Destroying and then restoring swaps the plain pipe set earlier back to the schematic's
        // block at PUMP, with the break effect marking the change.
        s.world().destroyBlock(PUMP);
        s.world().restoreBlocks(u.select().position(PUMP));
        s.world().showSection(u.select().position(COG), Direction.DOWN);
        s.idle(5);
        s.world().showSection(u.select().fromTo(SHAFT_NEAR, SHAFT_FAR), Direction.NORTH);
        s.idle(15);

        Selection feed = feedLine(u);
        s.world().setKineticSpeed(feed, PUMP_RPM);
        // Called after the speed change so the pipe network is updated from the pump that now
        // turns.
        s.world().propagatePipeChange(PUMP);
        s.effects().rotationSpeedIndicator(COG);
        // Only MIDDLE turns here, since this scene shows no output shaft.
        drive(s, u, 0, u.select().position(MIDDLE), MIDDLE);
        s.overlay().showText(70)
                .text("Once powered, the pump will push fuel into the engine...")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(u.vector().topOf(PUMP));
        s.idle(80);
        s.overlay().showText(60)
                .text("...which will run until the tank is empty")
                .placeNearTarget()
                .pointAt(u.vector().topOf(MIDDLE));
        s.idle(70);
    }

    /**
     * Grows a row one engine at a time while the sections are still lowered, rewriting MIDDLE's
     * part each step. It is SINGLE alone, FRONT once BACK joins behind it, MIDDLE once FRONT
     * arrives, and BACK after the back engine is hidden. The last member passed to drive is the
     * head that receives the row totals.
     */
    public static void tandem(SceneBuilder sb, SceneBuildingUtil u) {
        CreateSceneBuilder s = open(sb, "small_engine_tandem", "Combining Small Combustion Engines");

        join(s, u, EnginePart.SINGLE, MIDDLE);
        ElementLink<WorldSectionElement> middle = ground(s, u, u.select().position(MIDDLE));
        s.idle(25);
        drive(s, u, 0, u.select().position(MIDDLE), MIDDLE);

        ElementLink<WorldSectionElement> back = ground(s, u, u.select().position(BACK));
        s.idle(15);
        // With BACK added, the two-engine row ends at MIDDLE, so MIDDLE takes the FRONT part and
        // is passed last to drive as head.
        join(s, u, EnginePart.FRONT, MIDDLE);
        // Only the head spins. BACK gets Head false, Active 0 and RowRpm 0, while MIDDLE gets
        // Active 2 if running.
        drive(s, u, 0, u.select().position(MIDDLE), BACK, MIDDLE);
        // Targets use .below() because the sections are still drawn one block down.
        s.overlay().showText(60)
                .text("Engines placed in a line facing the same way will connect...")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(u.vector().topOf(BACK.below()));
        s.idle(70);
        s.overlay().showOutline(PonderPalette.BLUE, "row", u.select().fromTo(BACK.below(), MIDDLE.below()), 50);
        s.overlay().showText(60)
                .text("...and switch to models that fit together")
                .placeNearTarget()
                .pointAt(u.vector().topOf(MIDDLE.below()));
        s.idle(70);

        ElementLink<WorldSectionElement> front = ground(s, u, u.select().position(FRONT));
        s.idle(15);
        join(s, u, EnginePart.MIDDLE, MIDDLE);
        // FRONT is now passed last, so it becomes head with Active 3 when running and is the only
        // block set spinning.
        drive(s, u, 0, u.select().position(FRONT), BACK, MIDDLE, FRONT);
        s.overlay().showText(50)
                .text("A row can hold up to 3 Engines")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(u.vector().topOf(FRONT.below()));
        s.idle(60);

        // All three rise together. This must come before the feet and the fuel line, which occupy
        // the spots where the lowered engines are drawn.
        lift(s, u, back, middle, front);
        s.idle(20);

        s.world().showSection(u.select().position(FOOT_BACK), Direction.UP);
        s.world().showSection(u.select().position(FOOT_FRONT), Direction.UP);
        fuelLine(s, u);
        s.world().showSection(u.select().position(OUT), Direction.WEST);

        // Builds the same selection that turningRow returns.
        Selection turning = u.select().position(FRONT).add(u.select().position(OUT));
        drive(s, u, 0, turning, BACK, MIDDLE, FRONT);
        s.overlay().showOutline(PonderPalette.GREEN, "head", u.select().position(FRONT), 60);
        s.overlay().showText(60)
                .text("The front Engine outputs the Rotational Force of the whole row")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(u.vector().topOf(FRONT));
        s.idle(70);
        s.overlay().showText(70)
                .text("Each running engine adds 8192 Stress Units to the output")
                .placeNearTarget()
                .pointAt(u.vector().topOf(MIDDLE));
        s.idle(80);

        s.overlay().showOutline(PonderPalette.BLUE, "fuel", u.select().fromTo(BACK, FRONT), 60);
        s.overlay().showText(60)
                .text("Fuel is shared, and a broken engine passes its own on")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(u.vector().topOf(MIDDLE));
        s.idle(70);

        // Hiding the back engine leaves MIDDLE and FRONT, so MIDDLE is rewritten to the BACK part
        // and drive gives FRONT Active 2 when running.
        s.world().hideIndependentSection(back, Direction.UP);
        s.world().hideSection(u.select().position(FOOT_BACK), Direction.DOWN);
        join(s, u, EnginePart.BACK, MIDDLE);
        drive(s, u, 0, turningRow(u), MIDDLE, FRONT);
        s.idle(30);
    }

    /**
     * The row is built first. Each lever step then goes through power, which sets the lever and
     * drives the whole row with the same strength, so the head FRONT holds the row values.
     */
    public static void redstone(SceneBuilder sb, SceneBuildingUtil u) {
        CreateSceneBuilder s = open(sb, "small_engine_redstone", "Controlling Engines with Redstone");

        buildRow(s, u);
        s.overlay().showText(60)
                .text("Without a Redstone signal engines run at full speed")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(u.vector().topOf(MIDDLE));
        s.idle(70);

        s.world().showSection(u.select().fromTo(LEVER_BASE, LEVER), Direction.DOWN);
        s.idle(15);
        power(s, u, 4);
        s.overlay().showText(70)
                .text("Every point of signal strength slows them by a sixteenth")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(u.vector().topOf(LEVER));
        s.idle(80);
        power(s, u, 8);
        s.overlay().showText(50)
                .text("A signal of 8 leaves half of the speed")
                .placeNearTarget()
                .pointAt(u.vector().topOf(LEVER));
        s.idle(60);
        // The slowest step comes from SmallEngineTuning rather than a literal, so the scene
        // follows the tuning.
        power(s, u, SmallEngineTuning.SLOWEST_SIGNAL);
        s.overlay().showText(50)
                .text("At 14 the engines run at their slowest")
                .placeNearTarget()
                .pointAt(u.vector().topOf(LEVER));
        s.idle(60);
        // At 15, drive writes Running from SmallEngineTuning.isOff and the row speed from
        // speedFraction, both taken at 15.
        power(s, u, 15);
        s.overlay().showOutline(PonderPalette.RED, "off", u.select().fromTo(BACK, FRONT), 50);
        s.overlay().showText(50)
                .text("A signal of 15 will turn them off")
                .attachKeyFrame()
                .colored(PonderPalette.RED)
                .placeNearTarget()
                .pointAt(u.vector().topOf(LEVER));
        s.idle(60);
        s.overlay().showText(60)
                .text("A signal at any engine of the row controls the whole row")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(u.vector().topOf(MIDDLE));
        s.idle(70);
    }

    /**
     * Shows three panel controls in turn, each in its own slot, removing the previous one before
     * adding the next. Each helper writes the part's new value to the panel, then calls drive with
     * the signal that value maps to.
     */
    public static void panel(SceneBuilder sb, SceneBuildingUtil u) {
        CreateSceneBuilder s = open(sb, "small_engine_panel", "Controlling Engines using Panels");

        buildRow(s, u);

        s.world().showSection(u.select().fromTo(CASING_LOW, CASING_HIGH), Direction.DOWN);
        s.world().showSection(u.select().position(PANEL), Direction.SOUTH);
        s.idle(15);

        s.overlay().showControls(u.vector().topOf(FRONT), Pointing.DOWN, 40)
                .rightClick()
                .withItem(new ItemStack(BoilerBlocks.GAUGE_LEVER_ITEM.get()));
        s.idle(25);
        s.overlay().showText(50)
                .text("Right click an Engine with a Gauge Lever to bind it")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(u.vector().topOf(FRONT));
        s.idle(60);

        // The lever starts at power 0, which matches the signal 0 that buildRow already drove.
        put(s, PanelSlot.TOP_LEFT, lever(0));
        s.idle(15);
        lever(s, u, 8);
        s.idle(15);
        lever(s, u, 15);
        s.overlay().showText(70)
                .text("Its power acts as a Redstone signal, 15 turns the engine off")
                .placeNearTarget()
                .pointAt(u.vector().blockSurface(PANEL, Direction.NORTH));
        s.idle(80);

        s.world().modifyBlockEntity(PANEL, PanelBlockEntity.class, be -> be.removePart(PanelSlot.TOP_LEFT));
        s.idle(10);
        // The switch starts at value 0, which switchTo treats as off, so the row is driven with
        // signal 15 to match.
        put(s, PanelSlot.TOP_RIGHT,
                new SwitchPart(0, FRONT, 3, 0, 0, SwitchPart.DEFAULT_OPTIONS));
        drive(s, u, 15, turningRow(u), BACK, MIDDLE, FRONT);
        s.idle(15);
        switchTo(s, u, true);
        s.overlay().showText(60)
                .text("A Gauge Switch works the other way round, on is full speed")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(u.vector().blockSurface(PANEL, Direction.NORTH));
        s.idle(70);

        s.world().modifyBlockEntity(PANEL, PanelBlockEntity.class, be -> be.removePart(PanelSlot.TOP_RIGHT));
        s.idle(10);

        s.overlay().showControls(u.vector().topOf(FRONT), Pointing.DOWN, 40)
                .rightClick()
                .withItem(new ItemStack(BoilerBlocks.VALVE_ITEM.get()));
        s.idle(25);
        // An angle of 360 degrees is what valve writes for stop 14, and that stop maps to signal
        // 14 - 14 = 0, so driving with 0 keeps the row consistent.
        put(s, PanelSlot.BOTTOM_LEFT, new ValvePart(360, FRONT, 1));
        drive(s, u, 0, turningRow(u), BACK, MIDDLE, FRONT);
        s.overlay().showText(50)
                .text("A Valve is bound the same way")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(u.vector().blockSurface(PANEL, Direction.NORTH));
        s.idle(60);

        // Stop 7 gives 7 * 360 / 14 = 180 degrees and signal 14 - 7 = 7.
        valve(s, u, 7);
        s.idle(25);
        // Stop 0 gives 0 degrees and signal 14.
        valve(s, u, 0);
        s.overlay().showText(60)
                .text("It goes from full speed to the slowest, never off")
                .placeNearTarget()
                .pointAt(u.vector().blockSurface(PANEL, Direction.NORTH));
        s.idle(70);
    }

    /**
     * Shared setup for the redstone and panel scenes. It sets the BACK, MIDDLE and FRONT parts,
     * shows the engines lowered, lifts them together, and adds the feet, fuel line and output.
     * Finally it drives the row with signal 0, so FRONT is head with Active 3 when running, and it
     * leaves the scene in that state.
     */
    private static void buildRow(CreateSceneBuilder s, SceneBuildingUtil u) {
        join(s, u, EnginePart.BACK, BACK);
        join(s, u, EnginePart.MIDDLE, MIDDLE);
        join(s, u, EnginePart.FRONT, FRONT);
        ElementLink<WorldSectionElement> back = ground(s, u, u.select().position(BACK));
        ElementLink<WorldSectionElement> middle = ground(s, u, u.select().position(MIDDLE));
        ElementLink<WorldSectionElement> front = ground(s, u, u.select().position(FRONT));
        // The pause lets the sections appear before they are moved up.
        s.idle(25);
        lift(s, u, back, middle, front);
        s.idle(20);
        s.world().showSection(u.select().position(FOOT_BACK), Direction.UP);
        s.world().showSection(u.select().position(FOOT_FRONT), Direction.UP);
        fuelLine(s, u);
        s.world().showSection(u.select().position(OUT), Direction.WEST);
        drive(s, u, 0, turningRow(u), BACK, MIDDLE, FRONT);
        s.idle(20);
    }

    /**
     * Output side of a row: only the front engine and the block past it turn, while the other
     * members only get NBT.
     */
    private static Selection turningRow(SceneBuildingUtil u) {
        return u.select().position(FRONT).add(u.select().position(OUT));
    }

    /**
     * The pump and every block that turns it, spun together at PUMP_RPM.
     */
    private static Selection feedLine(SceneBuildingUtil u) {
        return u.select().position(PUMP)
                .add(u.select().position(COG))
                .add(u.select().fromTo(SHAFT_NEAR, SHAFT_FAR));
    }

    // Shows the section one block lower so it can be lifted into place later
    private static ElementLink<WorldSectionElement> ground(CreateSceneBuilder s, SceneBuildingUtil u, Selection area) {
        // An independent section is needed so the returned link can be moved, and later hidden, on
        // its own.
        ElementLink<WorldSectionElement> link = s.world().showIndependentSection(area, Direction.DOWN);
        // Zero duration makes the drop instant, so the section never shows at its real height
        // first.
        s.world().moveSection(link, u.vector().of(0, -1, 0), 0);
        return link;
    }

    /**
     * Moves each section up one block over 15 ticks, undoing the offset from ground. No idle is
     * issued between or after the moves, so callers wait afterwards. A section not lowered by
     * ground would end up one block above its schematic place.
     */
    @SafeVarargs
    private static void lift(CreateSceneBuilder s, SceneBuildingUtil u, ElementLink<WorldSectionElement>... links) {
        for (ElementLink<WorldSectionElement> link : links) {
            s.world().moveSection(link, u.vector().of(0, 1, 0), 15);
        }
    }

    private static void fill(CreateSceneBuilder s) {
        // EXECUTE makes the fill happen rather than only simulating it.
        s.world().modifyBlockEntity(TANK_LOW, FluidTankBlockEntity.class,
                be -> be.getTankInventory().fill(new FluidStack(CeriseneBlocks.CERISENE.get(), TANK_FILL),
                        IFluidHandler.FluidAction.EXECUTE));
    }

    /**
     * Shows and starts the fuel supply in one call for the row scenes: the tank and its fill, the
     * pipes with the pump, the cog and shafts, and then the feed line turning. Unlike the pipes
     * scene, it keeps the schematic's block at PUMP.
     */
    private static void fuelLine(CreateSceneBuilder s, SceneBuildingUtil u) {
        s.world().showSection(u.select().fromTo(TANK_LOW, TANK_HIGH), Direction.DOWN);
        s.idle(5);
        fill(s);
        s.world().showSection(u.select().fromTo(PIPE, PUMP), Direction.NORTH);
        s.idle(5);
        s.world().showSection(u.select().position(COG), Direction.DOWN);
        s.world().showSection(u.select().fromTo(SHAFT_NEAR, SHAFT_FAR), Direction.NORTH);
        s.idle(10);
        // Speed is set before propagatePipeChange, so the pipe update sees a turning pump.
        s.world().setKineticSpeed(feedLine(u), PUMP_RPM);
        s.world().propagatePipeChange(PUMP);
        s.effects().rotationSpeedIndicator(COG);
        s.idle(10);
    }

    /**
     * Rewrites only the PART property of the engine block at that position, so it renders as the
     * given piece of a row. The false argument skips particles.
     */
    private static void join(CreateSceneBuilder s, SceneBuildingUtil u, EnginePart part, BlockPos engine) {
        s.world().modifyBlocks(u.select().position(engine),
                state -> state.setValue(SmallEngineBlock.PART, part), false);
    }

    /**
     * Sets the engine display state without simulation. Every member gets the same Running, Signal
     * and OwnRpm, and Fuel 0; the last member is the head. Example with signal 0 and members BACK,
     * MIDDLE, FRONT: FRONT gets Head true, Active 3 if running and RowRpm equal to rpm, while BACK
     * and MIDDLE get Head false, Active 0 and RowRpm 0. At least one member is required, since an
     * empty array makes members[-1] throw.
     */
    private static void drive(CreateSceneBuilder s, SceneBuildingUtil u, int signal, Selection turning, BlockPos... members) {
        float fraction = SmallEngineTuning.speedFraction(signal);
        float rpm = TOP_RPM * fraction;
        boolean running = !SmallEngineTuning.isOff(signal);
        BlockPos head = members[members.length - 1];
        for (BlockPos member : members) {
            // Comparison uses equals, so the head position passed twice would be marked head both
            // times.
            boolean isHead = member.equals(head);
            s.world().modifyBlockEntityNBT(u.select().position(member), SmallEngineBlockEntity.class, tag -> {
                tag.putBoolean("Head", isHead);
                tag.putBoolean("Running", running);
                tag.putInt("Signal", signal);
                tag.putInt("Fuel", 0);
                tag.putFloat("OwnRpm", rpm);
                tag.putInt("Active", isHead && running ? members.length : 0);
                tag.putFloat("RowRpm", isHead ? rpm : 0f);
            });
        }
        // Only the turning selection spins, at the same rpm written to the NBT.
        s.world().setKineticSpeed(turning, rpm);
    }

    /**
     * Shows the click slightly below the lever's center, then waits 7 ticks so the click is seen
     * before the lever changes. After that it writes State, flashes the redstone effect and drives
     * the row with the same strength.
     */
    private static void power(CreateSceneBuilder s, SceneBuildingUtil u, int strength) {
        s.overlay().showControls(u.vector().centerOf(LEVER).add(0, -0.25, 0), Pointing.DOWN, 30)
                .rightClick();
        s.idle(7);
        s.world().modifyBlockEntityNBT(u.select().position(LEVER), AnalogLeverBlockEntity.class,
                nbt -> nbt.putInt("State", strength));
        s.effects().indicateRedstone(LEVER);
        drive(s, u, strength, turningRow(u), BACK, MIDDLE, FRONT);
    }

    // A fully closed valve leaves the engines at the slowest signal, never off
    private static void valve(CreateSceneBuilder s, SceneBuildingUtil u, int stop) {
        // Stops from 0 to 14 cover one full turn, about 25.7 degrees each, so stop 14 gives 360.
        float degrees = stop * 360f / 14f;
        s.world().modifyBlockEntity(PANEL, PanelBlockEntity.class,
                be -> be.replacePart(PanelSlot.BOTTOM_LEFT, new ValvePart(degrees, FRONT, 1)));
        // The signal is the inverse of the stop, 14 - stop, so stop 14 gives 0 and stop 0 gives
        // 14. No stop in that range reaches 15.
        drive(s, u, 14 - stop, turningRow(u), BACK, MIDDLE, FRONT);
    }

    /**
     * Replaces the lever part with one at the new power and drives the row with that power
     * unchanged, so lever 8 gives signal 8.
     */
    private static void lever(CreateSceneBuilder s, SceneBuildingUtil u, int power) {
        s.world().modifyBlockEntity(PANEL, PanelBlockEntity.class,
                be -> be.replacePart(PanelSlot.TOP_LEFT, lever(power)));
        drive(s, u, power, turningRow(u), BACK, MIDDLE, FRONT);
    }

    /**
     * Switch value and engine signal run opposite. On stores OFF, which is 15, in the part and
     * drives signal 0; off stores 0 and drives OFF.
     */
    private static void switchTo(CreateSceneBuilder s, SceneBuildingUtil u, boolean on) {
        s.world().modifyBlockEntity(PANEL, PanelBlockEntity.class,
                be -> be.replacePart(PanelSlot.TOP_RIGHT,
                        new SwitchPart(on ? OFF : 0, FRONT, 3, 0, 0, SwitchPart.DEFAULT_OPTIONS)));
        drive(s, u, on ? 0 : OFF, turningRow(u), BACK, MIDDLE, FRONT);
    }

    /**
     * Builds the lever part with FRONT as its position argument. This overload returns the part,
     * while lever(s, u, int) applies it to the panel.
     */
    private static LeverPart lever(int power) {
        return new LeverPart(power, FRONT, 3, 0, 0, LeverPart.DEFAULT_OPTIONS);
    }

    /**
     * Adds or swaps a part, so a slot can be filled whether or not it already holds one.
     */
    private static void put(CreateSceneBuilder s, PanelSlot slot, PanelPart part) {
        s.world().modifyBlockEntity(PANEL, PanelBlockEntity.class, be -> {
            if (be.hasPart(slot)) {
                be.replacePart(slot, part);
            } else {
                be.putPart(slot, part);
            }
        });
    }

    /**
     * Wraps the plain builder in Create's builder and sets the scene id and title. It then shows a
     * 5-wide base plate offset by 1 on x and waits 5 ticks before any content appears.
     */
    private static CreateSceneBuilder open(SceneBuilder sb, String id, String title) {
        CreateSceneBuilder s = new CreateSceneBuilder(sb);
        s.title(id, title);
        s.configureBasePlate(1, 0, 5);
        s.showBasePlate();
        s.idle(5);
        return s;
    }
}
