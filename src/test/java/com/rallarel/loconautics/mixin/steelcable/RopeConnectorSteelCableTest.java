/*
 * Places a knuckle and a rope connector through the fixtures and strings a steel cable between
 * them. It then checks that the connector's block entity, seen as a SteelCableHolder, holds that
 * strand by id. After two server ticks, the end of the cable at the connector must lie on the
 * connector's attachment point. clear wipes the row of blocks the test used.
 */
package com.rallarel.loconautics.mixin.steelcable;

import static com.rallarel.loconautics.ItemUseFixtures.clearRow;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.ItemUseFixtures.placeOnStone;
import static com.rallarel.loconautics.StrandFixtures.knuckle;
import static com.rallarel.loconautics.StrandFixtures.stringCable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.steelcable.SteelCableHolder;
import com.rallarel.loconautics.content.steelcable.SteelCableStrand;
import dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorBlockEntity;
import dev.simulated_team.simulated.index.SimBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A rope connector a player places holds a steel cable's end at the point its ropes tie to. */
class RopeConnectorSteelCableTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = fakePlayer("rigger");

    @AfterEach
    void clear() {
        clearRow(5460, new BlockPos(5400, 64, 20), new BlockPos(5400, 64, 21), new BlockPos(5400, 64, 22));
    }

    @Test
    void aPlacedConnectorHoldsASteelCable() {
        BlockPos knuckle = knuckle(player, 5406, 20);
        // The connector is placed as a player would place it, on stone at z 22, against its north
        // face.
        BlockPos connector = placeOnStone(player, SimBlocks.ROPE_CONNECTOR.get().asItem(), new BlockPos(5400, 64, 22), Direction.NORTH);
        RopeConnectorBlockEntity be = (RopeConnectorBlockEntity) level.getBlockEntity(connector);

        SteelCableStrand strand = stringCable(player, connector, knuckle);
        assertTrue(((SteelCableHolder) be).holdsStrand(strand.id));
        // The cable's points are compared only after two server ticks have run.
        TestServer.tick(2);
        Vec3 knot = be.getAttachmentPoint(connector, level.getBlockState(connector));
        // Either end of the strand may be the connector. If localA is the connector, the first
        // point is its end, and otherwise the last point is. For example, stringCable(player,
        // connector, knuckle) would usually give localA == connector and take the first point.
        Vector3d end = strand.localA.equals(connector) ? strand.points.getFirst() : strand.points.getLast();
        // A tolerance of 1e-6 blocks asks for the same point up to rounding, not just a nearby
        // one.
        assertEquals(0, knot.distanceTo(new Vec3(end.x, end.y, end.z)), 1.0e-6, "the cable ends at the connector's knot");
    }
}
