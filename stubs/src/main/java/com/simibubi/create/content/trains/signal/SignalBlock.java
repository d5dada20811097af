// Stand-in for Create: com.simibubi.create.content.trains.signal.SignalBlock.
package com.simibubi.create.content.trains.signal;

public class SignalBlock {
    public static class SignalType {
    }
}
