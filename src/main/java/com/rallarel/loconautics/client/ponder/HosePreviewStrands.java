/*
 * Lets Ponder scenes show a hose strand that is not a real cable. A fixed UUID marks the preview,
 * attach registers it on a block entity's cable-holder behaviour, and draw passes a point list to
 * a block entity that can render it. isPreview lets other code tell this marker from real cable
 * ids.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.common.PreviewStrandHolder;
import com.rallarel.loconautics.content.steelcable.SteelCableHolderBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class HosePreviewStrands {
    public static final UUID ID = new UUID(1215263589L, 5796807229628053328L);

    private HosePreviewStrands() {
    }

    public static boolean isPreview(UUID id) {
        return ID.equals(id);
    }

    public static void attach(CreateSceneBuilder scene, BlockPos holder) {
        // Block entities that lack a SteelCableHolderBehaviour are left unchanged.
        scene.world().modifyBlockEntity(holder, SmartBlockEntity.class, be -> {
            SteelCableHolderBehaviour behaviour = be.getBehaviour(SteelCableHolderBehaviour.TYPE);
            if (behaviour != null) {
                behaviour.attach(ID);
            }
        });
    }

    public static void draw(CreateSceneBuilder scene, BlockPos connector, List<Vec3> points) {
        scene.world().modifyBlockEntity(connector, BlockEntity.class, be -> {
            // Block entities that do not implement PreviewStrandHolder ignore the points.
            if (be instanceof PreviewStrandHolder holder) {
                holder.setPreviewStrand(points);
            }
        });
    }
}
