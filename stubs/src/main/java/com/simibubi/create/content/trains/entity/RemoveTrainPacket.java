// Stand-in for Create: com.simibubi.create.content.trains.entity.RemoveTrainPacket.
package com.simibubi.create.content.trains.entity;

public class RemoveTrainPacket {
}
