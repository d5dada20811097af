// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.gimbal_sensor.GimbalSensorBlockEntity.
package dev.simulated_team.simulated.content.blocks.gimbal_sensor;

public class GimbalSensorBlockEntity {
}
