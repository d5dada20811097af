// Stand-in for Ponder: net.createmod.ponder.api.registration.PonderSceneRegistrationHelper.
package net.createmod.ponder.api.registration;

public interface PonderSceneRegistrationHelper<T> {
}
