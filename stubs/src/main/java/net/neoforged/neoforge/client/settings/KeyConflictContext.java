// Stand-in for NeoForge: net.neoforged.neoforge.client.settings.KeyConflictContext.
package net.neoforged.neoforge.client.settings;

public class KeyConflictContext {
}
