// Stand-in for Create: com.simibubi.create.content.trains.entity.CarriageBogey.
package com.simibubi.create.content.trains.entity;

public class CarriageBogey {
}
