// Stand-in for NeoForge: net.neoforged.fml.common.Mod.
package net.neoforged.fml.common;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface Mod {
}
