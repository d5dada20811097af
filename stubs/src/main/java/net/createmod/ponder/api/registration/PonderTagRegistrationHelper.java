// Stand-in for Ponder: net.createmod.ponder.api.registration.PonderTagRegistrationHelper, groups components under tags.
package net.createmod.ponder.api.registration;

public interface PonderTagRegistrationHelper<T> {
}
