// Stand-in for NeoForge: net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions.
package net.neoforged.neoforge.client.extensions.common;

public class IClientFluidTypeExtensions {
}
