// Stand-in for Ponder: net.createmod.ponder.api.registration.PonderPlugin.
package net.createmod.ponder.api.registration;

public interface PonderPlugin {
}
