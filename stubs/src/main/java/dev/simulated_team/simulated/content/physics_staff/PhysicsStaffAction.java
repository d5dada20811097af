// Stand-in for Simulated: dev.simulated_team.simulated.content.physics_staff.PhysicsStaffAction.
package dev.simulated_team.simulated.content.physics_staff;

public class PhysicsStaffAction {
}
