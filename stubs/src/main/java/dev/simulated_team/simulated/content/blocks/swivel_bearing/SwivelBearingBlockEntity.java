// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity.
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

public class SwivelBearingBlockEntity {
    public static class LockingSetting {
    }
}
