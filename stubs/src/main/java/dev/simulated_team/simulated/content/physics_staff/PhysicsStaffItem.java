// Stand-in for Simulated: dev.simulated_team.simulated.content.physics_staff.PhysicsStaffItem.
package dev.simulated_team.simulated.content.physics_staff;

public class PhysicsStaffItem {
}
