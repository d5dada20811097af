// Stand-in for NeoForge: net.neoforged.neoforge.event.entity.EntityMountEvent.
package net.neoforged.neoforge.event.entity;

public class EntityMountEvent {
}
