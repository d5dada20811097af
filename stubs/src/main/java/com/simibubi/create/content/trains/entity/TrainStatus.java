// Stand-in for Create: com.simibubi.create.content.trains.entity.TrainStatus.
package com.simibubi.create.content.trains.entity;

public class TrainStatus {
    public static class StatusMessage {
    }
}
