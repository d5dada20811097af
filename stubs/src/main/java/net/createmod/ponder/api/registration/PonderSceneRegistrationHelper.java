// Stand-in for Ponder: net.createmod.ponder.api.registration.PonderSceneRegistrationHelper, attaches story boards
// to components.
package net.createmod.ponder.api.registration;

public interface PonderSceneRegistrationHelper<T> {
    @SuppressWarnings("unchecked")
    MultiSceneBuilder forComponents(T... components);

    MultiSceneBuilder forComponents(Iterable<? extends T> components);
}
