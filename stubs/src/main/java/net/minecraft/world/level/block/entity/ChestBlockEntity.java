// Stand-in for Minecraft: net.minecraft.world.level.block.entity.ChestBlockEntity.
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity {
}
