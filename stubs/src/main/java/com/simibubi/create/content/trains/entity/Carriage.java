// Stand-in for Create: com.simibubi.create.content.trains.entity.Carriage.
package com.simibubi.create.content.trains.entity;

public class Carriage {
    public static class DimensionalCarriageEntity {
    }
}
