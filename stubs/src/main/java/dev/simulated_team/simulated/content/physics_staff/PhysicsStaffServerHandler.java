// Stand-in for Simulated: dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler.
package dev.simulated_team.simulated.content.physics_staff;

public class PhysicsStaffServerHandler {
}
