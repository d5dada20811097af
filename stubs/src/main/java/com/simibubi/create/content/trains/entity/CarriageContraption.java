// Stand-in for Create: com.simibubi.create.content.trains.entity.CarriageContraption.
package com.simibubi.create.content.trains.entity;

public class CarriageContraption {
}
