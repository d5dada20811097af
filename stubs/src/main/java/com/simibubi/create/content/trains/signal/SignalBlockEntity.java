// Stand-in for Create: com.simibubi.create.content.trains.signal.SignalBlockEntity.
package com.simibubi.create.content.trains.signal;

public class SignalBlockEntity {
    public static class SignalState {
    }
}
