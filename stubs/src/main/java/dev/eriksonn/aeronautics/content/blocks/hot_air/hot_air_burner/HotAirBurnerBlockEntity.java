// Stand-in for the dev.eriksonn mod: dev.eriksonn.aeronautics.content.blocks.hot_air.hot_air_burner.HotAirBurnerBlockEntity.
package dev.eriksonn.aeronautics.content.blocks.hot_air.hot_air_burner;

public class HotAirBurnerBlockEntity {
}
