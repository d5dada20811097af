package com.rallarel.loconautics.trainphysics.door;

import com.rallarel.loconautics.trainphysics.SableTrain;

public final class TrainDoorsAccessor {

    private TrainDoorsAccessor() {}

    /** Open or close every door on the train's consist. */
    public static void setDoors(SableTrain train, boolean open) {
        // Ghost trains and unchanged states are ignored by the delegate.
        TrainDoors.setDoors(train, open);
    }
}
