// Stand-in for Minecraft: net.minecraft.resources.FileToIdConverter.
package net.minecraft.resources;

public class FileToIdConverter {
}
