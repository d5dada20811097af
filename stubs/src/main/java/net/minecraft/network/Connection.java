// Stand-in for Minecraft: net.minecraft.network.Connection.
package net.minecraft.network;

public class Connection {
}
