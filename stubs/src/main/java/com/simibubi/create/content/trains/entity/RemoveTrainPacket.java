// Stand-in for Create: com.simibubi.create.content.trains.entity.RemoveTrainPacket.
package com.simibubi.create.content.trains.entity;

import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Tells clients of a train by id; there is no client connection here, so it only carries the id. */
public class RemoveTrainPacket implements CustomPacketPayload {
    public static final Type<RemoveTrainPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create", "remove_train"));
    public final UUID trainId;

    public RemoveTrainPacket(Train train) {
        this.trainId = train.id;
    }

    public Type<RemoveTrainPacket> type() {
        return TYPE;
    }
}
