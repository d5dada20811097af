// Stand-in for the dev.eriksonn mod: dev.eriksonn.aeronautics.content.blocks.hot_air.steam_vent.SteamVentBlockEntity.
package dev.eriksonn.aeronautics.content.blocks.hot_air.steam_vent;

public class SteamVentBlockEntity {
}
