// Stand-in for NeoForge: net.neoforged.neoforge.registries.datamaps.DataMapType.
package net.neoforged.neoforge.registries.datamaps;

public class DataMapType<T, U> {
}
