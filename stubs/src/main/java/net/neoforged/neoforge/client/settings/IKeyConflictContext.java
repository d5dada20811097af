// Stand-in for NeoForge: net.neoforged.neoforge.client.settings.IKeyConflictContext.
package net.neoforged.neoforge.client.settings;

/** Where a key binding is active; two bindings on one key clash only if their contexts conflict. */
public interface IKeyConflictContext {
    boolean conflicts(IKeyConflictContext other);
}
