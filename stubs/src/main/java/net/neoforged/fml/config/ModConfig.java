// Stand-in for NeoForge: net.neoforged.fml.config.ModConfig.
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type {
        ;
    }
}
