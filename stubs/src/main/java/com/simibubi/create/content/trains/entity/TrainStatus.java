// Stand-in for Create: com.simibubi.create.content.trains.entity.TrainStatus.
package com.simibubi.create.content.trains.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** The status messages a train queues for its owner. */
public class TrainStatus {
    private final Train train;
    public final List<StatusMessage> queued = new ArrayList<>();

    public TrainStatus(Train train) {
        this.train = train;
    }

    /**
     * Each call here queues another message, while Create's TrainStatus reports a given problem
     * once until it clears.
     */
    public void missingConductor() {
        addMessage(new StatusMessage(new Component[] {Component.translatable("create.train.status.missing_driver")}));
    }

    public void failedNavigation() {
        addMessage(new StatusMessage(new Component[] {Component.translatable("create.train.status.navigation_failure")}));
    }

    public void failedPackageNoTarget(String address) {
        addMessage(new StatusMessage(new Component[] {
            Component.translatable("create.train.status.no_package_target", address)}));
    }

    public void addMessage(StatusMessage message) {
        queued.add(message);
    }

    public record StatusMessage(Component... messages) {
    }
}
