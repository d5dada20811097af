// Stand-in for Ponder: net.createmod.ponder.api.registration.PonderTagRegistrationHelper.
package net.createmod.ponder.api.registration;

public interface PonderTagRegistrationHelper<T> {
}
