// Stand-in for NeoForge: net.neoforged.api.distmarker.OnlyIn.
package net.neoforged.api.distmarker;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface OnlyIn {
}
