// Stand-in for NeoForge: net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent.
package net.neoforged.neoforge.registries.datamaps;

public class RegisterDataMapTypesEvent {
}
