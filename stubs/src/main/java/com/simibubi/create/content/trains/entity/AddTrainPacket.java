// Stand-in for Create: com.simibubi.create.content.trains.entity.AddTrainPacket.
package com.simibubi.create.content.trains.entity;

import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Tells clients of a train by id; there is no client connection here, so it only carries the id. */
public class AddTrainPacket implements CustomPacketPayload {
    public static final Type<AddTrainPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create", "add_train"));
    public final UUID trainId;

    public AddTrainPacket(Train train) {
        this.trainId = train.id;
    }

    public Type<AddTrainPacket> type() {
        return TYPE;
    }
}
