// Stand-in for Create: com.simibubi.create.content.trains.entity.Train.
package com.simibubi.create.content.trains.entity;

public class Train {
}
