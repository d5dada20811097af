// Stand-in for NeoForge: net.neoforged.neoforge.client.model.data.ModelProperty.
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {
}
