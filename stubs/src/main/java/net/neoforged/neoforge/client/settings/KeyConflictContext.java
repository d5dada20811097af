// Stand-in for NeoForge: net.neoforged.neoforge.client.settings.KeyConflictContext.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
    /** Active everywhere; conflicts with every context. */
    UNIVERSAL,
    /** Active while a screen is open. */
    GUI,
    /** Active in the world, with no screen open. */
    IN_GAME;

    @Override
    public boolean conflicts(IKeyConflictContext other) {
        // In NeoForge, GUI and IN_GAME conflict only with themselves, and UNIVERSAL conflicts with
        // all. Here GUI and IN_GAME also report a conflict with UNIVERSAL.
        return this == UNIVERSAL || other == UNIVERSAL || this == other;
    }
}
