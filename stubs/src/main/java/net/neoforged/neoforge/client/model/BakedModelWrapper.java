// Stand-in for NeoForge: net.neoforged.neoforge.client.model.BakedModelWrapper.
package net.neoforged.neoforge.client.model;

public class BakedModelWrapper<T> {
}
