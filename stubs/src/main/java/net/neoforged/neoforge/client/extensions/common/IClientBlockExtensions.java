// Stand-in for NeoForge: net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions.
package net.neoforged.neoforge.client.extensions.common;

public interface IClientBlockExtensions {
}
