/*
 * Builds four Ponder scenes for the Transmission, each starting from open, which titles the scene
 * and lays the base plate. The rig uses fixed positions: the Transmission in the middle, its input
 * shaft to the south and its output shaft to the north on the same column, the speed lever to the
 * west, the direction lever to the east, and a casing column holding a panel further east. The
 * scene does not simulate the block, so each change goes through helpers. feed stores the input
 * shaft as the source. drive writes signal strength and direction into the block entity, sets the
 * POWERED state and gives the output shaft its speed.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panellever.LeverPart;
import com.rallarel.loconautics.content.controls.panelswitch.SwitchPart;
import com.rallarel.loconautics.content.transmission.TransmissionBlock;
import com.rallarel.loconautics.content.transmission.TransmissionBlockEntity;
import com.simibubi.create.content.redstone.analogLever.AnalogLeverBlockEntity;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Ponder scenes for the Rotational Force Transmission (gear-box).
 *
 * <p>Four scenes, one per concern, each focused on a single mechanism:
 * <ul>
 *   <li>{@code single} -- shaft relay and signal-set output speed</li>
 *   <li>{@code direction} -- the direction input and reversal</li>
 *   <li>{@code frequency} -- wireless Redstone Link control via the Interface panel</li>
 *   <li>{@code panel} -- hard-wired control from a Panel with gauge components</li>
 * </ul>
 *
 * <p>The Transmission's state is set directly through its block-entity NBT and narrated.
 */
public class TransmissionScenes {

    /**
     * Speed given to the Transmission and its input shaft in every scene; it is separate from the
     * output speed that drive works out from signal strength.
     */
    private static final float INPUT_RPM = 64f;

    /**
     * Rig positions shared by every scene; the input and output selections and the literal
     * positions (2,1,1), (2,1,3) and (2,1,4) all lie on the x=2, y=1 column through TRANSMISSION.
     */
    private static final BlockPos TRANSMISSION = new BlockPos(2, 1, 2);
    private static final BlockPos SPEED_LEVER = new BlockPos(1, 1, 2);
    private static final BlockPos DIRECTION_LEVER = new BlockPos(3, 1, 2);
    private static final BlockPos CASING_LOW = new BlockPos(4, 1, 3);
    private static final BlockPos CASING_HIGH = new BlockPos(4, 2, 3);
    private static final BlockPos PANEL = new BlockPos(4, 2, 2);

    /**
     * Introduces the block one piece at a time: the Transmission alone, the turning input, the
     * still output, the lever, then two lever settings. Power 4 drives the output to
     * ceil(4*256/15) = 69 RPM and power 15 to exactly 256, the figure the last caption states.
     */
    public static void single(SceneBuilder scene, SceneBuildingUtil util) {
        var builder = open(scene, "transmission_single", "Relaying rotational force using Transmissions");

        builder.world().showSection(util.select().position(TRANSMISSION), Direction.DOWN);
        builder.idle(15);
        builder.overlay()
                .showText(70)
                .text("Transmissions relay Rotational Force and set its speed from a signal")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(TRANSMISSION));
        // Each idle outlasts the caption before it by about ten ticks, so a caption finishes
        // before the next step begins.
        builder.idle(80);

        builder.world().showSection(input(util), Direction.NORTH);
        feed(builder, util);
        // Only the Transmission and the input shaft get INPUT_RPM; the output selection is left
        // out, so it stays at rest until drive gives it a speed.
        builder.world().setKineticSpeed(util.select().position(TRANSMISSION).add(input(util)), INPUT_RPM);
        builder.idle(10);
        builder.overlay()
                .showText(60)
                .text("Rotational Force enters through the shaft on one end")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(2, 1, 4)));
        builder.idle(70);

        builder.world().showSection(output(util), Direction.SOUTH);
        builder.idle(10);
        builder.overlay()
                .showText(60)
                .text("With no signal the output stays still")
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(2, 1, 1)));
        builder.idle(70);

        builder.world().showSection(util.select().position(SPEED_LEVER), Direction.EAST);
        builder.idle(10);
        builder.overlay()
                .showText(70)
                .text("A Redstone signal on one side sets the output speed")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(SPEED_LEVER));
        builder.idle(80);

        speed(builder, util, 4);
        // The indicator sits on the output block next to the Transmission, where drive has just
        // set the new speed.
        builder.effects().rotationSpeedIndicator(new BlockPos(2, 1, 1));
        builder.overlay()
                .showText(60)
                .text("The output grows with the strength of the signal")
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(2, 1, 1)));
        builder.idle(70);

        speed(builder, util, 15);
        builder.effects().rotationSpeedIndicator(new BlockPos(2, 1, 1));
        builder.overlay()
                .showText(60)
                .text("At full strength it turns at 256 RPM")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(2, 1, 1)));
        builder.idle(70);
    }

    /**
     * Opens in a half-strength state: the lever's State is written as 8 with no click shown, and
     * drive sets the output to 137 RPM forward, so only the reversal is played out live.
     */
    public static void direction(SceneBuilder scene, SceneBuildingUtil util) {
        var builder = open(scene, "transmission_direction", "Reversing rotational force using Transmissions");

        builder.world().showSection(util.select().position(TRANSMISSION), Direction.DOWN);
        builder.world().showSection(input(util), Direction.NORTH);
        builder.world().showSection(output(util), Direction.SOUTH);
        builder.world().showSection(util.select().position(SPEED_LEVER), Direction.EAST);
        feed(builder, util);
        builder.world().setKineticSpeed(util.select().position(TRANSMISSION).add(input(util)), INPUT_RPM);

        builder.world().modifyBlockEntityNBT(util.select().position(SPEED_LEVER), AnalogLeverBlockEntity.class,
                nbt -> nbt.putInt("State", 8));
        drive(builder, util, 8, false);
        builder.idle(20);

        builder.world().showSection(util.select().position(DIRECTION_LEVER), Direction.WEST);
        builder.idle(10);
        builder.overlay()
                .showText(70)
                .text("A signal on the opposite side reverses the output")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(DIRECTION_LEVER));
        builder.idle(80);

        // Reveal the far side, then toggle the direction lever.
        builder.rotateCameraY(90);
        builder.idle(25);
        builder.overlay().showControls(util.vector().topOf(DIRECTION_LEVER), Pointing.DOWN, 30).rightClick();
        builder.idle(7);
        // toggleRedstonePower only flips the lever block; the Transmission's direction flag and
        // the negative output speed come from the drive call below, with power still 8, so the
        // output stays at 137 RPM.
        builder.world().toggleRedstonePower(util.select().position(DIRECTION_LEVER));
        builder.effects().indicateRedstone(DIRECTION_LEVER);
        drive(builder, util, 8, true);
        builder.effects().rotationDirectionIndicator(new BlockPos(2, 1, 1));
        builder.overlay()
                .showText(60)
                .text("The speed stays the same while the direction flips")
                .placeNearTarget()
                .pointAt(util.vector().topOf(new BlockPos(2, 1, 1)));
        builder.idle(70);
    }

    /**
     * Only the interface overlay changes here: no link blocks are placed and drive is never
     * called, so the output shaft stays still throughout. Slots 0 and 1 are filled while row 0 is
     * marked, and slots 2 and 3 while row 1 is marked, in step with the two rows passed to
     * GuiPonder.open.
     */
    public static void frequency(SceneBuilder scene, SceneBuildingUtil util) {
        var builder = open(scene, "transmission_frequency", "Binding Transmissions to Redstone Links");

        builder.world().showSection(util.select().position(TRANSMISSION), Direction.DOWN);
        builder.world().showSection(input(util), Direction.NORTH);
        builder.world().showSection(output(util), Direction.SOUTH);
        feed(builder, util);
        builder.world().setKineticSpeed(util.select().position(TRANSMISSION).add(input(util)), INPUT_RPM);
        builder.idle(20);

        // Overlay of the frequency interface; the steps below all act on this panel.
        var panel = GuiPonder.open(
                builder,
                GuiPonder.TWO_ROWS,
                Component.translatable("gui.loconautics.bind_frequency.speed"),
                Component.translatable("gui.loconautics.bind_frequency.direction")
        );

        // The click hint and caption come first, and the panel appears only after the 55-tick
        // wait, so the click is seen before the interface opens.
        builder.overlay().showControls(util.vector().topOf(TRANSMISSION), Pointing.DOWN, 30).rightClick();
        builder.idle(10);
        builder.overlay()
                .showText(50)
                .text("Right click it with empty hands to open its Interface")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(TRANSMISSION));
        builder.idle(55);
        panel.show(builder);
        builder.idle(20);

        panel.mark(builder, 0);
        builder.overlay()
                .showText(80)
                .text("The Speed row is the frequency that sets the output speed")
                .attachKeyFrame()
                .placeNearTarget();
        builder.idle(20);
        panel.put(builder, 0, new ItemStack(Items.GOLD_INGOT));
        builder.idle(20);
        panel.put(builder, 1, new ItemStack(Items.REDSTONE));
        builder.idle(70);

        panel.mark(builder, 1);
        builder.overlay()
                .showText(80)
                .text("The Direction row is the frequency that reverses it")
                .attachKeyFrame()
                .placeNearTarget();
        builder.idle(20);
        panel.put(builder, 2, new ItemStack(Items.IRON_INGOT));
        builder.idle(20);
        panel.put(builder, 3, new ItemStack(Items.LAPIS_LAZULI));
        builder.idle(70);

        panel.mark(builder, -1);
        builder.overlay()
                .showText(80)
                .text("Redstone Links on the same frequencies now control the Transmission")
                .attachKeyFrame()
                .colored(PonderPalette.BLUE)
                .placeNearTarget();
        builder.idle(90);

        panel.hide(builder);
        builder.idle(15);
    }

    /**
     * Binds a lever and a switch by writing parts straight into the panel block entity through
     * put, then mirrors each part's value with drive. The lever goes from 0 to 8, giving 137 RPM.
     * The switch goes from 0 to 15, and drive reverses the output at the same power 8.
     */
    public static void panel(SceneBuilder scene, SceneBuildingUtil util) {
        var builder = open(scene, "transmission_panel", "Driving Transmissions from Panels");

        builder.world().showSection(util.select().position(TRANSMISSION), Direction.DOWN);
        builder.world().showSection(input(util), Direction.NORTH);
        builder.world().showSection(output(util), Direction.SOUTH);
        feed(builder, util);
        builder.world().setKineticSpeed(util.select().position(TRANSMISSION).add(input(util)), INPUT_RPM);
        builder.idle(10);

        builder.world().showSection(util.select().fromTo(CASING_LOW, CASING_HIGH), Direction.DOWN);
        builder.idle(5);
        builder.world().showSection(util.select().position(PANEL), Direction.SOUTH);
        builder.idle(15);

        // The hint shows a Gauge Lever held while sneaking; the binding itself is stood in for by
        // the put that follows.
        builder.overlay()
                .showControls(util.vector().topOf(TRANSMISSION), Pointing.DOWN, 40)
                .rightClick()
                .whileSneaking()
                .withItem(new ItemStack(BoilerBlocks.GAUGE_LEVER_ITEM.get()));
        builder.idle(25);
        // Placed at power 0 and with no drive call, so binding alone leaves the output still.
        put(builder, PanelSlot.TOP_LEFT, lever(0));
        builder.overlay()
                .showText(70)
                .text("Sneak and Right click a Transmission with a Gauge Lever to bind it")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(TRANSMISSION));
        builder.idle(80);

        // Move the lever to half strength and drive the output to match.
        put(builder, PanelSlot.TOP_LEFT, lever(8));
        drive(builder, util, 8, false);
        builder.effects().rotationSpeedIndicator(new BlockPos(2, 1, 1));
        builder.overlay()
                .showText(60)
                .text("Dragging the lever sets the speed of the Transmission")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().blockSurface(PANEL, Direction.NORTH));
        builder.idle(70);

        builder.overlay()
                .showControls(util.vector().topOf(TRANSMISSION), Pointing.DOWN, 40)
                .rightClick()
                .whileSneaking()
                .withItem(new ItemStack(BoilerBlocks.GAUGE_SWITCH_ITEM.get()));
        builder.idle(25);
        // toggle(false) adds the switch at 0 and no drive follows, so the output keeps its forward
        // 137 RPM.
        put(builder, PanelSlot.TOP_RIGHT, toggle(false));
        builder.overlay()
                .showText(60)
                .text("A Gauge Switch bound the same way sets the direction")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().blockSurface(PANEL, Direction.NORTH));
        builder.idle(70);

        builder.overlay()
                .showControls(util.vector().blockSurface(PANEL, Direction.NORTH), Pointing.RIGHT, 30)
                .rightClick();
        builder.idle(10);
        put(builder, PanelSlot.TOP_RIGHT, toggle(true));
        // Power stays at the lever's 8 and only the direction flag flips, so the output turns at
        // -137 RPM.
        drive(builder, util, 8, true);
        builder.effects().rotationDirectionIndicator(new BlockPos(2, 1, 1));
        builder.idle(30);
        builder.overlay()
                .showText(70)
                .text("Redstone signals are ignored while a panel drives it")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(TRANSMISSION));
        builder.idle(80);
    }

    /**
     * Input shaft: the three blocks south of the Transmission, z 3 to 5; the nearest one, (2,1,3),
     * is what feed stores as Source.
     */
    private static Selection input(SceneBuildingUtil util) {
        return util.select().fromTo(2, 1, 3, 2, 1, 5);
    }

    /**
     * Output shaft: the two blocks north of the Transmission, z 0 and 1; drive sets the speed of
     * this whole selection, and the indicators point at (2,1,1).
     */
    private static Selection output(SceneBuildingUtil util) {
        return util.select().fromTo(2, 1, 0, 2, 1, 1);
    }

    /** Right click the speed lever and have the Transmission sense its new strength. */
    private static void speed(CreateSceneBuilder builder, SceneBuildingUtil util, int power) {
        // The hint is drawn a quarter block below the lever's centre. The 7-tick wait lets it
        // appear before the lever's State changes and drive moves the Transmission to the same
        // power.
        builder.overlay()
                .showControls(util.vector().centerOf(SPEED_LEVER).add(0, -0.25, 0), Pointing.DOWN, 30)
                .rightClick();
        builder.idle(7);
        builder.world().modifyBlockEntityNBT(util.select().position(SPEED_LEVER), AnalogLeverBlockEntity.class,
                nbt -> nbt.putInt("State", power));
        builder.effects().indicateRedstone(SPEED_LEVER);
        drive(builder, util, power, false);
    }

    /** Mark the input shaft as the Transmission's source. */
    private static void feed(CreateSceneBuilder builder, SceneBuildingUtil util) {
        // Source is written as a serialised block position, pointing at the input block next to
        // the Transmission.
        builder.world().modifyBlockEntityNBT(util.select().position(TRANSMISSION),
                TransmissionBlockEntity.class,
                tag -> tag.put("Source", NbtUtils.writeBlockPos(new BlockPos(2, 1, 3))));
    }

    /** Set the Transmission's signal state and its output speed for the given power. */
    private static void drive(CreateSceneBuilder builder, SceneBuildingUtil util, int power, boolean reversed) {
        // Maps signal strength 0 to 15 onto 0 to 256 RPM, rounding up: power 4 gives ceil(68.27) =
        // 69, power 8 gives ceil(136.53) = 137, and power 15 gives exactly 256.
        float speed = power == 0 ? 0f : (float) Math.ceil(power * 256d / 15d);
        builder.world().modifyBlockEntityNBT(util.select().position(TRANSMISSION),
                TransmissionBlockEntity.class,
                tag -> {
                    // The NBT, the POWERED block state and the output speed are written together,
                    // so all three match the given power and direction.
                    tag.putInt("RedstonePower", power);
                    tag.putBoolean("DirectionActive", reversed);
                });
        builder.world().modifyBlocks(util.select().position(TRANSMISSION),
                state -> state.setValue(TransmissionBlock.POWERED, power > 0),
                false);
        // Reversal negates the speed on the output shaft only; the input keeps INPUT_RPM.
        builder.world().setKineticSpeed(output(util), reversed ? -speed : speed);
    }

    private static LeverPart lever(int power) {
        // Lever part at the given power, bound to TRANSMISSION; the panel scene uses it at 0 and
        // at 8.
        return new LeverPart(power, TRANSMISSION, 3, 0, 0, LeverPart.DEFAULT_OPTIONS);
    }

    private static SwitchPart toggle(boolean on) {
        // Switch part with value 15 when on and 0 when off, bound to TRANSMISSION in the same way
        // as the lever.
        return new SwitchPart(on ? 15 : 0, TRANSMISSION, 3, 0, 0, SwitchPart.DEFAULT_OPTIONS);
    }

    /** Put a part into a panel slot, whatever occupies it. */
    private static void put(CreateSceneBuilder builder, PanelSlot slot, PanelPart part) {
        builder.world().modifyBlockEntity(PANEL, PanelBlockEntity.class, be -> {
            // An occupied slot goes to replacePart, which is how the panel scene swaps lever(0)
            // for lever(8) and toggle(false) for toggle(true) in one slot.
            if (be.hasPart(slot)) {
                be.replacePart(slot, part);
            } else {
                be.putPart(slot, part);
            }
        });
    }

    /**
     * Shared start of every scene; each scene runs all its later steps through the returned
     * builder, which begins after a 5-tick wait.
     */
    private static CreateSceneBuilder open(SceneBuilder scene, String name, String title) {
        var builder = new CreateSceneBuilder(scene);
        builder.title(name, title);
        // 5x5 base plate covering the whole rig.
        builder.configureBasePlate(0, 0, 5);
        builder.showBasePlate();
        builder.idle(5);
        return builder;
    }
}
