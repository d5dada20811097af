// Stand-in for Create: com.simibubi.create.content.trains.entity.TrainIconType.
package com.simibubi.create.content.trains.entity;

public class TrainIconType {
}
