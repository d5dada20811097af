// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.velocity_sensor.VelocitySensorBlockEntity.
package dev.simulated_team.simulated.content.blocks.velocity_sensor;

public class VelocitySensorBlockEntity {
}
