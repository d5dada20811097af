// Stand-in for Create: com.simibubi.create.content.trains.entity.CarriageContraptionEntity.
package com.simibubi.create.content.trains.entity;

public class CarriageContraptionEntity {
}
