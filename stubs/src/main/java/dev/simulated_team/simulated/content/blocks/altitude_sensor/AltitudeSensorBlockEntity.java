// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.altitude_sensor.AltitudeSensorBlockEntity.
package dev.simulated_team.simulated.content.blocks.altitude_sensor;

public class AltitudeSensorBlockEntity {
}
