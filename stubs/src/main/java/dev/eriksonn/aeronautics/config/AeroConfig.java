// Stand-in for the dev.eriksonn mod: dev.eriksonn.aeronautics.config.AeroConfig.
package dev.eriksonn.aeronautics.config;

public class AeroConfig {
}
