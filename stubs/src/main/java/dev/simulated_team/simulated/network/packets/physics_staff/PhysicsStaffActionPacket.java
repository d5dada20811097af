// Stand-in for Simulated: dev.simulated_team.simulated.network.packets.physics_staff.PhysicsStaffActionPacket.
package dev.simulated_team.simulated.network.packets.physics_staff;

public class PhysicsStaffActionPacket {
}
