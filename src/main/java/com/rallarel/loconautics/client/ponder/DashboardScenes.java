/*
 * Plays one Ponder scene in which a Dashboard and a Redstone Link appear and panel parts go into
 * the Dashboard's two top slots. The switch is then swapped for a powered one while the link is
 * lit. Two more Dashboards appear beside it and are marked as joined, and the scene ends on a
 * Wrench hint. `put` and `join` change the block entity and block state directly when playback
 * reaches them, and the link's power is set by the scene itself. The three Dashboards sit along x
 * at y=1, z=2, with the link at z=0 in front of the middle one.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panellever.LeverPart;
import com.rallarel.loconautics.content.controls.panelswitch.SwitchPart;
import com.rallarel.loconautics.content.dashboard.DashboardBlock;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

/** Dashboards and the parts that sit on them. */
public class DashboardScenes {

    private static final BlockPos LEFT = new BlockPos(1, 1, 2);
    private static final BlockPos MIDDLE = new BlockPos(2, 1, 2);
    private static final BlockPos RIGHT = new BlockPos(3, 1, 2);
    /**
     * Both parts are built with this position, and its POWERED flag is the one lit when the switch
     * goes to power 15.
     */
    private static final BlockPos LINK = new BlockPos(2, 1, 0);

    public static void desk(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title("dashboard_desk", "Using Dashboards");
        scene.configureBasePlate(0, 0, 5);
        scene.showBasePlate();
        scene.idle(5);

        scene.world().showSection(util.select().position(MIDDLE), Direction.DOWN);
        scene.world().showSection(util.select().position(LINK), Direction.DOWN);
        scene.idle(15);
        scene.overlay().showText(60)
                .text("Dashboards are sloped desks that hold panel parts")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(MIDDLE));
        scene.idle(70);
        // The hint shows the gauge lever item being used before any part appears in the slots.
        scene.overlay().showControls(util.vector().topOf(MIDDLE), Pointing.DOWN, 40)
                .rightClick()
                .withItem(new ItemStack(BoilerBlocks.GAUGE_LEVER_ITEM.get()));
        scene.idle(25);
        // The lever is built with the same arguments as switchPart(0), apart from its type.
        put(scene, MIDDLE, PanelSlot.TOP_LEFT, new LeverPart(0, LINK, 3, 0, 0, LeverPart.DEFAULT_OPTIONS));
        scene.idle(15);
        put(scene, MIDDLE, PanelSlot.TOP_RIGHT, switchPart(0));
        scene.idle(20);
        // Same slot as the line above it, so put takes its replace branch and the unpowered switch
        // gives way to one at power 15.
        put(scene, MIDDLE, PanelSlot.TOP_RIGHT, switchPart(15));
        // The scene lights the link itself, in the same tick as the switch change, and flashes it
        // with indicateRedstone.
        scene.world().modifyBlocks(util.select().position(LINK),
                state -> state.setValue(RedstoneLinkBlock.POWERED, true), false);
        scene.effects().indicateRedstone(LINK);
        scene.overlay().showText(60)
                .text("Each Dashboard holds 2 parts, one on each side")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(MIDDLE));
        scene.idle(70);

        // The side Dashboards come in only after both parts are placed, so the parts stay on the
        // middle one.
        scene.world().showSection(util.select().position(LEFT), Direction.EAST);
        scene.idle(5);
        scene.world().showSection(util.select().position(RIGHT), Direction.WEST);
        scene.idle(10);
        // Join flags are set once both neighbours are visible, in the same tick as the text about
        // joining.
        join(scene, util);
        scene.overlay().showText(70)
                .text("Dashboards placed side by side join into one desk of up to 5")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(MIDDLE));
        scene.idle(80);
        scene.overlay().showControls(util.vector().topOf(MIDDLE), Pointing.DOWN, 40)
                .rightClick()
                .withItem(AllItems.WRENCH.asStack());
        scene.idle(25);
        scene.overlay().showText(60)
                .text("Using a Wrench configures the part it points at")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(MIDDLE));
        scene.idle(70);
    }

    /** Sets the join flags between the three tiles, so they read as one desk. */
    private static void join(CreateSceneBuilder scene, SceneBuildingUtil util) {
        scene.world().modifyBlocks(util.select().position(LEFT),
                state -> state.setValue(DashboardBlock.JOIN_CW, true), false);
        scene.world().modifyBlocks(util.select().position(MIDDLE),
                state -> state.setValue(DashboardBlock.JOIN_CW, true).setValue(DashboardBlock.JOIN_CCW, true), false);
        scene.world().modifyBlocks(util.select().position(RIGHT),
                state -> state.setValue(DashboardBlock.JOIN_CCW, true), false);
    }

    /** A switch part bound to the link, with the given power. */
    private static SwitchPart switchPart(int power) {
        // Uses the same binding arguments as the lever, and only the power changes between the two
        // calls made in desk.
        return new SwitchPart(power, LINK, 3, 0, 0, SwitchPart.DEFAULT_OPTIONS);
    }

    /**
     * Runs against the block entity at playback time. hasPart picks the branch: replacePart when
     * the slot already holds a part, putPart when it is empty. Calling put twice on one slot
     * therefore swaps the part rather than adding a second one.
     */
    private static void put(CreateSceneBuilder scene, BlockPos pos, PanelSlot slot, PanelPart part) {
        scene.world().modifyBlockEntity(pos, PanelBlockEntity.class, be -> {
            if (be.hasPart(slot))
                be.replacePart(slot, part);
            else
                be.putPart(slot, part);
        });
    }
}
