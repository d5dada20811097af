// Stand-in for Create: com.simibubi.create.content.trains.entity.AddTrainPacket.
package com.simibubi.create.content.trains.entity;

public class AddTrainPacket {
}
