// Stand-in for Simulated: dev.simulated_team.simulated.content.physics_staff.PhysicsStaffClientHandler.
package dev.simulated_team.simulated.content.physics_staff;

public class PhysicsStaffClientHandler {
}
