/*
 * Plays one Ponder scene that builds a Boiler from a Firebox and a row of Bodies. It then flags a
 * Body turned across that row, swaps it back, and ends on a Goggles hint. The Firebox and Bodies
 * are laid out along x at y=1, z=2. `open` must run first, since it names the scene and shows the
 * 5 by 5 base plate that every later step builds on. `barrelEnd` rewrites BODY_MID's connection
 * flags so the last visible Body carries the smoke end: it is set before BODY_MID appears and
 * flipped back once BODY_FAR is restored.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.barrel.BoilerBarrelBlock;
import com.simibubi.create.AllItems;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;

/** How a Boiler is made: a Firebox with Boiler Bodies lined up beside it. */
public class BoilerSetupScenes {

    /**
     * The Firebox at x=1 and the Bodies at x=2 to 4 form one straight line along x, all inside the
     * 5 by 5 plate built by open.
     */
    private static final BlockPos FIREBOX = new BlockPos(1, 1, 2);
    private static final BlockPos BODY_NEAR = new BlockPos(2, 1, 2);
    private static final BlockPos BODY_MID = new BlockPos(3, 1, 2);
    private static final BlockPos BODY_FAR = new BlockPos(4, 1, 2);

    public static void assembly(SceneBuilder builder, SceneBuildingUtil util) {
        CreateSceneBuilder scene = open(builder, "boiler_assembly", "Building a Boiler");

        scene.world().showSection(util.select().position(FIREBOX), Direction.DOWN);
        scene.idle(10);
        // Runs before BODY_MID is shown, so it drops in already shaped as the last Body of a
        // three-block barrel.
        barrelEnd(scene, true);
        scene.world().showSection(util.select().position(BODY_NEAR), Direction.DOWN);
        scene.idle(4);
        scene.world().showSection(util.select().position(BODY_MID), Direction.DOWN);
        scene.idle(15);
        // The outline spans x=1 to 3, the three blocks visible at this point, since BODY_FAR has
        // not appeared yet.
        scene.overlay().showOutline(PonderPalette.GREEN, "boiler", util.select().fromTo(FIREBOX, BODY_MID), 60);
        scene.overlay().showText(60)
                .text("A Firebox with Boiler Body blocks beside it forms a Boiler")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(BODY_NEAR));
        scene.idle(70);

        // Swaps the block at BODY_FAR for the crossways state before it appears, so the wrong Body
        // is the one that drops in.
        scene.world().setBlock(BODY_FAR, crossways(), false);
        scene.world().showSection(util.select().position(BODY_FAR), Direction.DOWN);
        scene.idle(15);
        scene.overlay().showOutline(PonderPalette.RED, "crossways", util.select().position(BODY_FAR), 70);
        scene.overlay().showText(70)
                .text("Every Boiler Body has to run along the same line")
                .attachKeyFrame()
                .colored(PonderPalette.RED)
                .placeNearTarget()
                .pointAt(util.vector().topOf(BODY_FAR));
        scene.idle(80);
        // Destroying and then restoring puts back the block the scene's structure holds at
        // BODY_FAR, in place of the crossways one.
        scene.world().destroyBlock(BODY_FAR);
        scene.idle(10);
        scene.world().restoreBlocks(util.select().position(BODY_FAR));
        // With BODY_FAR back in line, BODY_MID is no longer the end of the barrel, so it goes back
        // to connected and loses the smoke flag.
        barrelEnd(scene, false);
        scene.idle(10);
        scene.overlay().showOutline(PonderPalette.GREEN, "barrel", util.select().fromTo(FIREBOX, BODY_FAR), 60);
        scene.overlay().showText(60)
                .text("Lined up, they join into one barrel")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(BODY_MID));
        scene.idle(70);
        scene.overlay().showControls(util.vector().topOf(FIREBOX), Pointing.DOWN, 50)
                .withItem(AllItems.GOGGLES.asStack());
        scene.idle(10);
        scene.overlay().showText(70)
                .text("Engineer's Goggles on the Firebox name the next missing piece")
                .attachKeyFrame()
                .placeNearTarget()
                .pointAt(util.vector().topOf(FIREBOX));
        scene.idle(80);
    }

    /**
     * The two flags are always set opposite: true gives CONNECTED_POS false and SMOKE_POS true,
     * and false gives the reverse.
     */
    private static void barrelEnd(CreateSceneBuilder scene, boolean midIsEnd) {
        scene.world().modifyBlock(BODY_MID, state -> state
                .setValue(BoilerBarrelBlock.CONNECTED_POS, !midIsEnd)
                .setValue(BoilerBarrelBlock.SMOKE_POS, midIsEnd), false);
    }

    /** A red ribbed Body turned to face north, across the line of the others. */
    private static BlockState crossways() {
        // NORTH runs along z while the row runs along x, which is what puts this Body across the
        // line.
        return BoilerBlocks.DYED_BODIES.get("ribbed").get(DyeColor.RED).get()
                .defaultBlockState()
                .setValue(BoilerBarrelBlock.FACING, Direction.NORTH);
    }

    private static CreateSceneBuilder open(SceneBuilder builder, String id, String title) {
        CreateSceneBuilder scene = new CreateSceneBuilder(builder);
        scene.title(id, title);
        // A base plate of size 5 starting at 0, 0, which covers every position this scene uses.
        scene.configureBasePlate(0, 0, 5);
        scene.showBasePlate();
        scene.idle(5);
        return scene;
    }
}
