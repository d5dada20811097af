// Stand-in for Minecraft: net.minecraft.world.level.storage.DimensionDataStorage.
package net.minecraft.world.level.storage;

public class DimensionDataStorage {
}
