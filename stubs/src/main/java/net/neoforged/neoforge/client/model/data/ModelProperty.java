// Stand-in for NeoForge: net.neoforged.neoforge.client.model.data.ModelProperty.
package net.neoforged.neoforge.client.model.data;

/** A typed key into ModelData; keys compare by identity. */
public class ModelProperty<T> {
}
