// Stand-in for Minecraft: net.minecraft.world.entity.Entity.
package net.minecraft.world.entity;

public class Entity {
    public enum RemovalReason {
        ;
    }
}
