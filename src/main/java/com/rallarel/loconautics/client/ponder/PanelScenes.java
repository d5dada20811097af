/*
 * Builds the Ponder scenes that teach instrument panels, with one public method per scene, and
 * each of them starts with open(), which titles the scene and shows a 5 by 5 base plate. Every
 * scene reveals the same casing column and panel, then plays a scripted timeline of text overlays,
 * idles and edits to the panel's block entity and nearby blocks. The private helpers share the
 * fixed positions and block states declared at the top. click() shows a right-click hand and
 * applies a change partway through it, and put() and its wrappers place or swap parts. The
 * redstone response is never computed: press() and setTarget() set lamp and target states directly
 * and flash an indicator.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.content.controls.panelbutton.ButtonPart;
import com.rallarel.loconautics.content.controls.panellever.LeverPart;
import com.rallarel.loconautics.content.controls.panelswitch.SwitchPart;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.contraptions.chassis.StickerBlock;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.element.InputElementBuilder;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

public class PanelScenes {

    /**
     * The casing column the panel rests against. PANEL is one block north of CASING_HIGH (z 3 to
     * 2), so its NORTH face is the surface most clicks point at.
     */
    private static final BlockPos CASING_LOW = new BlockPos(2, 1, 3);
    private static final BlockPos CASING_HIGH = new BlockPos(2, 2, 3);

    private static final BlockPos PANEL = new BlockPos(2, 2, 2);

    /**
     * Each lamp sits directly under its link position, so press() can flash the link with
     * lamp.above(); for example LEFT_LAMP (0,1,2) gives LEFT_LINK (0,2,2). The x values 0 and 4
     * are the two edges of the 5-wide base plate.
     */
    private static final BlockPos LEFT_LAMP = new BlockPos(0, 1, 2);
    private static final BlockPos LEFT_LINK = new BlockPos(0, 2, 2);

    private static final BlockPos RIGHT_LAMP = new BlockPos(4, 1, 2);
    private static final BlockPos RIGHT_LINK = new BlockPos(4, 2, 2);

    /**
     * The single spot where the targets scene swaps in different blocks, one below and one north
     * of the panel.
     */
    private static final BlockPos TARGET = new BlockPos(2, 1, 1);

    /**
     * LAMP_ON is derived from LAMP_OFF, so LIT is the only property that differs.
     */
    private static final BlockState LAMP_OFF = Blocks.REDSTONE_LAMP.defaultBlockState();
    private static final BlockState LAMP_ON = LAMP_OFF.setValue(BlockStateProperties.LIT, true);

    /**
     * Only OPEN differs between the two trapdoor states and POWERED stays at its default false, so
     * setTarget() shows no redstone indicator when the trapdoor opens.
     */
    private static final BlockState TRAPDOOR_SHUT = Blocks.IRON_TRAPDOOR.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);
    private static final BlockState TRAPDOOR_OPEN = TRAPDOOR_SHUT.setValue(BlockStateProperties.OPEN, true);

    private static final BlockState RAIL_OFF = Blocks.POWERED_RAIL.defaultBlockState();
    private static final BlockState RAIL_ON = RAIL_OFF.setValue(BlockStateProperties.POWERED, true);

    /**
     * STICKER_ON sets both EXTENDED and POWERED, and POWERED is what makes setTarget() flash the
     * indicator for it.
     */
    private static final BlockState STICKER_OFF = AllBlocks.STICKER.getDefaultState().setValue(BlockStateProperties.FACING, Direction.UP);
    private static final BlockState STICKER_ON = STICKER_OFF.setValue(StickerBlock.EXTENDED, true).setValue(BlockStateProperties.POWERED, true);

    /**
     * The length of the hand overlay in click(), in ticks, and how far into it the change lands.
     * With the 14 tick wait after the change, each click takes 8 + 14 = 22 ticks, which outlasts
     * the 20 tick overlay by 2.
     */
    private static final int CLICK_TICKS = 20;
    private static final int CLICK_LANDS = 8;

    /**
     * Takes one panel from empty to three parts and back to empty: a lever placed centered, a
     * button and a switch added to named quadrants, then removals by wrench and by breaking.
     */
    public static void parts(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "panel_parts", "Using Instrument Panels");

        Vec3 face = util.vector().blockSurface(PANEL, Direction.NORTH);

        scene.world().showSection(util.select().fromTo(CASING_LOW, CASING_HIGH), Direction.DOWN);
        scene.idle(10);
        scene.world().showSection(util.select().position(PANEL), Direction.SOUTH);
        scene.overlay().showText(60).text("Panels hold up to 4 parts, one in each quadrant")
            .attachKeyFrame().placeNearTarget().pointAt(face);
        scene.idle(70);

        // The lever goes in through putCentered because the panel is empty at this point; the
        // later parts use put(), which does not pass the extra true flag.
        click(scene, face, new ItemStack(BoilerBlocks.GAUGE_LEVER_ITEM.get()), false,
            () -> putCentered(scene, PanelSlot.BOTTOM_LEFT,
                new LeverPart(0, LEFT_LINK, 3, 0, 0, LeverPart.DEFAULT_OPTIONS)));
        scene.overlay().showText(70).text("A lone part sits centered until a second one moves it to a corner")
            .attachKeyFrame().placeNearTarget().pointAt(face);
        scene.idle(80);

        click(scene, face, new ItemStack(BoilerBlocks.GAUGE_BUTTON_ITEM.get()), false,
            () -> addButton(scene, PanelSlot.TOP_LEFT, LEFT_LINK));
        click(scene, face, new ItemStack(BoilerBlocks.GAUGE_SWITCH_ITEM.get()), false,
            () -> addSwitch(scene, PanelSlot.TOP_RIGHT, RIGHT_LINK, false));
        scene.overlay().showText(60).text("Aim at a free quadrant to place the next part there")
            .attachKeyFrame().placeNearTarget().pointAt(face);
        scene.idle(70);

        // A sneaking wrench click that removes only the BOTTOM_LEFT lever, leaving the button and
        // switch for the break sequence below.
        click(scene, face, AllItems.WRENCH.asStack(), true,
            () -> scene.world().modifyBlockEntity(PANEL, PanelBlockEntity.class,
                be -> be.removePart(PanelSlot.BOTTOM_LEFT)));
        scene.overlay().showText(60).text("Sneak and right click with a Wrench to take a part back")
            .attachKeyFrame().placeNearTarget().pointAt(face);
        scene.idle(70);

        // The 50 tick left-click hand covers both removals, which land 15 and 30 ticks in.
        scene.overlay().showControls(face, Pointing.RIGHT, 50).leftClick();
        scene.idle(15);
        scene.world().modifyBlockEntity(PANEL, PanelBlockEntity.class,
            be -> be.removePart(PanelSlot.TOP_LEFT));
        scene.idle(15);
        scene.world().modifyBlockEntity(PANEL, PanelBlockEntity.class,
            be -> be.removePart(PanelSlot.TOP_RIGHT));
        scene.idle(25);
        scene.overlay().showText(60).text("Breaking the panel takes its parts out one at a time")
            .placeNearTarget().pointAt(face);
        scene.idle(70);
    }

    /**
     * Binds controls to the two link positions and shows each kind of part lighting the lamp under
     * its link.
     */
    public static void controls(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "panel_controls", "Controlling Redstone with Panels");

        Vec3 face = util.vector().blockSurface(PANEL, Direction.NORTH);
        Vec3 leftLinkTop = util.vector().blockSurface(LEFT_LINK, Direction.UP);

        scene.world().showSection(util.select().fromTo(CASING_LOW, CASING_HIGH), Direction.DOWN);
        scene.world().showSection(util.select().position(PANEL), Direction.SOUTH);
        scene.world().showSection(util.select().fromTo(LEFT_LAMP, LEFT_LINK), Direction.DOWN);
        scene.world().showSection(util.select().fromTo(RIGHT_LAMP, RIGHT_LINK), Direction.DOWN);
        scene.idle(15);

        // The button item is clicked on top of the left link rather than on the panel, because
        // this step shows the binding; the part then appears in TOP_LEFT.
        click(scene, leftLinkTop, new ItemStack(BoilerBlocks.GAUGE_BUTTON_ITEM.get()), false,
            () -> addButton(scene, PanelSlot.TOP_LEFT, LEFT_LINK));
        scene.overlay().showText(60).text("Controls are bound to a Redstone Link receiver first")
            .attachKeyFrame().placeNearTarget().pointAt(leftLinkTop);
        scene.idle(70);

        // An empty-hand press: the lamp lights as the click lands, stays lit for 20 ticks after
        // click() returns, and then turns off.
        click(scene, face, ItemStack.EMPTY, false, () -> press(scene, util, LEFT_LAMP, true));
        scene.idle(20);
        press(scene, util, LEFT_LAMP, false);
        scene.overlay().showText(60).text("A Gauge Button sends a full signal for 1 second")
            .attachKeyFrame().placeNearTarget().pointAt(face);
        scene.idle(70);

        // The switch is placed off and then replaced by an on copy in the same slot; put() swaps
        // it because the slot is already filled.
        click(scene, face, new ItemStack(BoilerBlocks.GAUGE_SWITCH_ITEM.get()), false,
            () -> addSwitch(scene, PanelSlot.TOP_RIGHT, RIGHT_LINK, false));
        click(scene, face, ItemStack.EMPTY, false, () -> {
            addSwitch(scene, PanelSlot.TOP_RIGHT, RIGHT_LINK, true);
            press(scene, util, RIGHT_LAMP, true);
        });
        scene.overlay().showText(60).text("A Gauge Switch holds the signal until it is toggled")
            .attachKeyFrame().placeNearTarget().pointAt(face);
        scene.idle(70);

        click(scene, face, new ItemStack(BoilerBlocks.GAUGE_LEVER_ITEM.get()), false,
            () -> addLever(scene, PanelSlot.BOTTOM_LEFT, LEFT_LINK, 0));
        // One 50 tick hand covers the whole drag below: powers 3, 7, 11 and 15 at 12 ticks each,
        // 48 ticks in total.
        scene.overlay().showControls(face, Pointing.RIGHT, 50).rightClick();
        for (int power = 3; power <= 15; power += 4) {
            addLever(scene, PanelSlot.BOTTOM_LEFT, LEFT_LINK, power);
            // The lamp is lit only on the first step. Later steps just raise the lever's power,
            // since LIT is a plain on/off property.
            if (power == 3) {
                press(scene, util, LEFT_LAMP, true);
            }
            scene.idle(12);
        }
        scene.idle(5);
        scene.overlay().showText(60).text("A Gauge Lever is analog, drag it from 0 to 15")
            .attachKeyFrame().placeNearTarget().pointAt(face);
        scene.idle(70);

        // Only a redstone indicator on the shared left link; the lamp that the lever lit stays
        // lit.
        click(scene, face, ItemStack.EMPTY, false, () -> scene.effects().indicateRedstone(LEFT_LINK));
        scene.overlay().showText(60).text("Two controls on one link do not fight, the strongest wins")
            .attachKeyFrame().placeNearTarget().pointAt(face);
        scene.idle(70);
    }

    /**
     * Opens a part's interface with a wrench and steps through its label, signal, preview and
     * style regions, marking each region before changing it.
     */
    public static void gui(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "panel_gui", "Setting up Panel Parts");

        Vec3 face = util.vector().blockSurface(PANEL, Direction.NORTH);
        // This one PartGui object is used by every interface step below; it is shown before the
        // region steps and hidden after them.
        PartGui gui = PartGui.open();

        showPlain(scene, util);

        // The wrench click changes nothing in the world; the interface appears after the 55 tick
        // wait that follows.
        click(scene, face, AllItems.WRENCH.asStack(), false, () -> {});
        scene.overlay().showText(50).text("Using a Wrench on a part opens its Interface")
            .attachKeyFrame().placeNearTarget().pointAt(face);
        scene.idle(55);
        gui.show(scene);
        scene.idle(20);

        gui.mark(scene, PartGui.Region.LABEL);
        gui.label(scene, "Whistle");
        scene.overlay().showText(70).text("The top bar holds a label for the part")
            .attachKeyFrame().placeNearTarget();
        scene.idle(80);

        gui.mark(scene, PartGui.Region.SIGNAL);
        scene.overlay().showText(80).text("The Signal row takes 2 Items that set the Frequency it sends on")
            .attachKeyFrame().placeNearTarget();
        // Frequency slots 0 and 1 are filled 30 ticks apart, one for each of the two items named
        // in the text.
        gui.frequency(scene, 0, new ItemStack(Items.GOLD_INGOT));
        scene.idle(30);
        gui.frequency(scene, 1, new ItemStack(Items.REDSTONE));
        scene.idle(60);

        gui.mark(scene, PartGui.Region.VIEW);
        scene.overlay().showText(70).text("The preview shows the part as it will look")
            .attachKeyFrame().placeNearTarget();
        scene.idle(80);

        gui.mark(scene, PartGui.Region.STYLE);
        scene.overlay().showText(80).text("The arrows and dots below it switch between styles")
            .attachKeyFrame().placeNearTarget();
        scene.idle(20);
        gui.style(scene, 1);
        scene.idle(30);
        gui.style(scene, 0);
        scene.idle(40);

        gui.mark(scene);
        gui.hide(scene);
        scene.idle(15);
    }

    /**
     * Walks through the body, color, option toggle and invert controls of the interface, then
     * swaps the panel's button for a restyled one.
     */
    public static void look(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "panel_look", "Styling Panel Parts");

        Vec3 face = util.vector().blockSurface(PANEL, Direction.NORTH);
        PartGui gui = PartGui.open();

        // XOR flips the Light and Glass bits of the default options, the same two toggles pressed
        // in the interface below. If the defaults already had either bit set, XOR would clear it
        // instead of setting it.
        int look = ButtonPart.DEFAULT_OPTIONS ^ (1 << PanelStyles.BUTTON_LIGHT) ^ (1 << PanelStyles.BUTTON_GLASS);

        showPlain(scene, util);
        click(scene, face, AllItems.WRENCH.asStack(), false, () -> {});
        gui.show(scene);
        scene.idle(20);

        gui.mark(scene, PartGui.Region.BODY);
        scene.overlay().showText(70).text("The Body column picks the casing of the part")
            .attachKeyFrame().placeNearTarget();
        scene.idle(20);
        gui.body(scene, 1);
        scene.idle(60);

        gui.mark(scene, PartGui.Region.COLOR);
        scene.overlay().showText(70).text("The Color column paints the cap, knob or wheel")
            .attachKeyFrame().placeNearTarget();
        scene.idle(20);
        gui.color(scene, 14);
        scene.idle(60);

        gui.mark(scene, PartGui.Region.OPTIONS);
        scene.overlay().showText(80).text("Toggles add a Plate, a Light or a Glass case")
            .attachKeyFrame().placeNearTarget();
        scene.idle(20);
        gui.toggleOption(scene, PanelStyles.BUTTON_LIGHT);
        scene.idle(20);
        gui.toggleOption(scene, PanelStyles.BUTTON_GLASS);
        scene.idle(50);

        gui.mark(scene, PartGui.Region.INVERT);
        scene.overlay().showText(80).text("Invert swaps the signal, on sends off and off sends on")
            .attachKeyFrame().placeNearTarget();
        scene.idle(20);
        gui.inverted(scene, true);
        scene.idle(70);

        gui.mark(scene, PartGui.Region.CONFIRM);
        scene.overlay().showText(60).text("Confirm applies the new look to the part")
            .attachKeyFrame().placeNearTarget();
        scene.idle(70);

        gui.mark(scene);
        gui.hide(scene);
        scene.idle(15);
        // The panel itself changes only here, after hide(): the TOP_LEFT button is replaced by one
        // built with the look bits.
        scene.world().modifyBlockEntity(PANEL, PanelBlockEntity.class,
            be -> be.replacePart(PanelSlot.TOP_LEFT,
                new ButtonPart(0L, LEFT_LINK, 1, 14, 0, look)));
        scene.idle(30);
    }

    /**
     * Shows a glass-cased button that ignores a plain click until a sneaking click opens the case,
     * then closes the case again.
     */
    public static void glass(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "panel_glass", "Protecting Panel Parts with Glass");

        Vec3 face = util.vector().blockSurface(PANEL, Direction.NORTH);
        // OR sets the Glass bit whether or not the defaults already have it, unlike the XOR in
        // look().
        int cased = ButtonPart.DEFAULT_OPTIONS | (1 << PanelStyles.BUTTON_GLASS);

        scene.world().showSection(util.select().fromTo(CASING_LOW, CASING_HIGH), Direction.DOWN);
        scene.idle(10);
        scene.world().showSection(util.select().position(PANEL), Direction.SOUTH);
        scene.world().showSection(util.select().fromTo(LEFT_LAMP, LEFT_LINK), Direction.DOWN);
        putCentered(scene, PanelSlot.TOP_LEFT,
            new ButtonPart(0L, LEFT_LINK, 3, 0, 0, cased));
        scene.idle(20);

        // A plain click with an empty change, because the closed case blocks the press.
        click(scene, face, ItemStack.EMPTY, false, () -> {});
        scene.overlay().showText(60).text("A closed Glass case keeps a part from being used")
            .attachKeyFrame().placeNearTarget().pointAt(face);
        scene.idle(70);

        click(scene, face, ItemStack.EMPTY, true,
            () -> scene.world().modifyBlockEntity(PANEL, PanelBlockEntity.class,
                be -> be.setGlassOpen(PanelSlot.TOP_LEFT, true)));
        scene.idle(15);
        scene.overlay().showText(60).text("Sneak and right click to open the case")
            .attachKeyFrame().placeNearTarget().pointAt(face);
        scene.idle(70);

        // With the case open, the same light-wait-unlight press sequence as in controls() runs.
        click(scene, face, ItemStack.EMPTY, false, () -> press(scene, util, LEFT_LAMP, true));
        scene.idle(20);
        press(scene, util, LEFT_LAMP, false);
        scene.overlay().showText(60).text("Once the case is open the part works as usual")
            .attachKeyFrame().placeNearTarget().pointAt(face);
        scene.idle(70);

        click(scene, face, ItemStack.EMPTY, true,
            () -> scene.world().modifyBlockEntity(PANEL, PanelBlockEntity.class,
                be -> be.setGlassOpen(PanelSlot.TOP_LEFT, false)));
        scene.idle(15);
        scene.overlay().showText(60).text("Sneak and right click again to close it")
            .attachKeyFrame().placeNearTarget().pointAt(face);
        scene.idle(70);
    }

    /**
     * Binds a button straight to a block position and swaps different redstone-driven blocks into
     * that spot while the binding stays.
     */
    public static void targets(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "panel_targets", "Connecting Panel Parts to Blocks");

        Vec3 face = util.vector().blockSurface(PANEL, Direction.NORTH);
        Vec3 targetTop = util.vector().blockSurface(TARGET, Direction.NORTH);
        ItemStack button = new ItemStack(BoilerBlocks.GAUGE_BUTTON_ITEM.get());

        scene.world().showSection(util.select().fromTo(CASING_LOW, CASING_HIGH), Direction.DOWN);
        scene.idle(10);
        scene.world().showSection(util.select().position(PANEL), Direction.SOUTH);
        scene.world().showSection(util.select().position(TARGET), Direction.DOWN);
        scene.idle(15);

        // A sneaking click with the button item on the target only shows the binding gesture; the
        // world is not changed.
        click(scene, targetTop, button, true, () -> {});
        scene.overlay().showText(70).text("Panel parts can be bound to any block that accepts Redstone")
            .attachKeyFrame().placeNearTarget().pointAt(targetTop);
        scene.idle(80);

        click(scene, face, button, false, () -> addButton(scene, PanelSlot.TOP_LEFT, TARGET));
        // The lamp lights as the click lands, and setTarget() flashes the indicator because
        // LAMP_ON has LIT set.
        click(scene, face, ItemStack.EMPTY, false, () -> setTarget(scene, LAMP_ON, true));
        scene.overlay().showText(60).text("The part powers the block directly, no Link is needed")
            .attachKeyFrame().placeNearTarget().pointAt(face);
        scene.idle(70);

        // Each swap first resets the old block to its off state without particles, and only the
        // newly placed block gets particles.
        setTarget(scene, LAMP_OFF, false);
        scene.idle(10);
        setTarget(scene, TRAPDOOR_SHUT, true);
        scene.idle(15);
        scene.overlay().showText(60).text("The part stays bound when another block takes its place")
            .attachKeyFrame().placeNearTarget().pointAt(targetTop);
        scene.idle(30);

        // TRAPDOOR_OPEN has neither POWERED nor LIT set, so this click shows no indicator.
        click(scene, face, ItemStack.EMPTY, false, () -> setTarget(scene, TRAPDOOR_OPEN, false));
        scene.idle(50);
        setTarget(scene, TRAPDOOR_SHUT, false);
        scene.idle(10);
        setTarget(scene, RAIL_OFF, true);
        scene.idle(15);
        click(scene, face, ItemStack.EMPTY, false, () -> setTarget(scene, RAIL_ON, false));
        scene.overlay().showText(70).text("Rails, Doors and Machines answer to it the same way")
            .attachKeyFrame().placeNearTarget().pointAt(targetTop);
        scene.idle(30);

        setTarget(scene, RAIL_OFF, false);
        scene.idle(10);
        setTarget(scene, STICKER_OFF, true);
        scene.idle(15);
        click(scene, face, ItemStack.EMPTY, false, () -> setTarget(scene, STICKER_ON, false));
        scene.idle(50);
    }

    /**
     * Sets the TARGET block and flashes the redstone indicator only for states with POWERED or LIT
     * true. hasProperty is checked first because getValue throws on a state that lacks the
     * property. For example, TRAPDOOR_OPEN gets no flash, while LAMP_ON, RAIL_ON and STICKER_ON
     * do.
     */
    private static void setTarget(CreateSceneBuilder scene, BlockState state, boolean particles) {
        scene.world().setBlock(TARGET, state, particles);
        if ((state.hasProperty(BlockStateProperties.POWERED) && state.getValue(BlockStateProperties.POWERED))
            || (state.hasProperty(BlockStateProperties.LIT) && state.getValue(BlockStateProperties.LIT))) {
            scene.effects().indicateRedstone(TARGET);
        }
    }

    /**
     * The shared start for gui() and look(): the casing, the panel and one centered default button
     * in TOP_LEFT bound to LEFT_LINK. No lamps or links are shown.
     */
    private static void showPlain(CreateSceneBuilder scene, SceneBuildingUtil util) {
        scene.world().showSection(util.select().fromTo(CASING_LOW, CASING_HIGH), Direction.DOWN);
        scene.idle(10);
        scene.world().showSection(util.select().position(PANEL), Direction.SOUTH);
        putCentered(scene, PanelSlot.TOP_LEFT,
            new ButtonPart(0L, LEFT_LINK, 3, 0, 0, ButtonPart.DEFAULT_OPTIONS));
        scene.idle(20);
    }

    /**
     * Shows a right-click hand at the point, sneaking and holding the item when asked, then runs
     * change CLICK_LANDS ticks in, so the world edit appears while the hand is still on screen.
     * The Runnable runs during building and only queues scene steps, which is why those steps land
     * after the 8 tick idle. Callers pass () -> {} for a click that has no effect.
     */
    private static void click(CreateSceneBuilder scene, Vec3 at, ItemStack item, boolean sneaking, Runnable change) {
        InputElementBuilder hand = scene.overlay().showControls(at, Pointing.RIGHT, CLICK_TICKS).rightClick();
        if (sneaking) {
            hand = hand.whileSneaking();
        }
        // An empty stack means an empty hand, because withItem is skipped.
        if (!item.isEmpty()) {
            hand = hand.withItem(item);
        }
        scene.idle(CLICK_LANDS);
        change.run();
        scene.idle(14);
    }

    /**
     * Adds a default button for the given slot and link. Like the switch and lever helpers, it
     * goes through put(), so calling it again on a filled slot replaces the part.
     */
    private static void addButton(CreateSceneBuilder scene, PanelSlot slot, BlockPos link) {
        put(scene, slot, new ButtonPart(0L, link, 3, 0, 0, ButtonPart.DEFAULT_OPTIONS));
    }

    /**
     * on maps to 15 and off to 0 in the same first argument that addLever fills with power;
     * controls() toggles the switch by replacing it this way.
     */
    private static void addSwitch(CreateSceneBuilder scene, PanelSlot slot, BlockPos link, boolean on) {
        put(scene, slot, new SwitchPart(on ? 15 : 0, link, 3, 0, 0, SwitchPart.DEFAULT_OPTIONS));
    }

    private static void addLever(CreateSceneBuilder scene, PanelSlot slot, BlockPos link, int power) {
        put(scene, slot, new LeverPart(power, link, 3, 0, 0, LeverPart.DEFAULT_OPTIONS));
    }

    /**
     * Calls putPart with its extra flag set to true. It is used for the first part placed on an
     * empty panel in parts(), glass() and showPlain().
     */
    private static void putCentered(CreateSceneBuilder scene, PanelSlot slot, PanelPart part) {
        scene.world().modifyBlockEntity(PANEL, PanelBlockEntity.class, be -> be.putPart(slot, part, true));
    }

    /**
     * Replaces the part when the slot is taken and adds it otherwise, so the lever drag and the
     * switch toggle can put into the same slot many times.
     */
    private static void put(CreateSceneBuilder scene, PanelSlot slot, PanelPart part) {
        scene.world().modifyBlockEntity(PANEL, PanelBlockEntity.class, be -> {
            if (be.hasPart(slot)) {
                be.replacePart(slot, part);
            } else {
                be.putPart(slot, part);
            }
        });
    }

    /**
     * Sets LIT on the lamp without particles. When lighting, it flashes the block above, which is
     * the matching link position.
     */
    private static void press(CreateSceneBuilder scene, SceneBuildingUtil util, BlockPos lamp, boolean lit) {
        scene.world().modifyBlocks(util.select().position(lamp),
            state -> state.setValue(BlockStateProperties.LIT, lit), false);
        if (lit) {
            scene.effects().indicateRedstone(lamp.above());
        }
    }

    /**
     * Wraps the base builder in Create's scene builder, titles it and shows a 5 by 5 base plate
     * followed by a 5 tick pause. Every scene calls this first, and all the fixed positions above
     * lie within that plate.
     */
    private static CreateSceneBuilder open(SceneBuilder builder, String id, String title) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title(id, title);
        scene.configureBasePlate(0, 0, 5);
        scene.showBasePlate();
        scene.idle(5);
        return scene;
    }
}
