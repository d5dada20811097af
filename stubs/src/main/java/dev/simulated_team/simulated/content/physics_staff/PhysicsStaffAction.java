// Stand-in for Simulated: dev.simulated_team.simulated.content.physics_staff.PhysicsStaffAction, what a physics staff packet asks for.
package dev.simulated_team.simulated.content.physics_staff;

public enum PhysicsStaffAction {
    START_DRAG,
    STOP_DRAG,
    TOGGLE_LOCK
}
