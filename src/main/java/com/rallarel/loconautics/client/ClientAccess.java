/*
 * Gives common code read access to the local player, level, open screen and crosshair target. Each
 * public method checks the physical side and only then calls the matching method of the nested
 * holder, which reads the fields of the Minecraft instance.
 */
package com.rallarel.loconautics.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

/**
 * Client lookups that common code (menus, packets, block entities, mixins) may call on either side. On a dedicated
 * server every lookup answers {@code null} or {@code false}, and the client classes are never loaded: only the nested
 * {@link Client} holder touches {@link Minecraft}, and it is reached only after the side check.
 */
public final class ClientAccess {

    private ClientAccess() {}

    /** The local player, or {@code null} on a server or before joining a world. */
    @Nullable
    public static Player player() {
        // Example: on a dedicated server isClient() is false, so null comes back and Client is
        // never loaded.
        return isClient() ? Client.player() : null;
    }

    /** The client's level, or {@code null} on a server or before joining a world. */
    @Nullable
    public static Level level() {
        return isClient() ? Client.level() : null;
    }

    /** True while a screen is open on the client; always false on a server. */
    public static boolean hasScreen() {
        return isClient() && Client.hasScreen();
    }

    /** What the client's crosshair points at, or {@code null} on a server or with nothing picked yet. */
    @Nullable
    public static HitResult hitResult() {
        return isClient() ? Client.hitResult() : null;
    }

    private static boolean isClient() {
        // FMLEnvironment.dist names the physical side, so in single player the integrated server
        // also gets client answers, and a server-side caller there can receive the client's player
        // or level.
        return FMLEnvironment.dist == Dist.CLIENT;
    }

    /** Holds every reference to client classes, so they load only when this class does. */
    private static final class Client {

        static Player player() {
            return Minecraft.getInstance().player;
        }

        static Level level() {
            return Minecraft.getInstance().level;
        }

        static boolean hasScreen() {
            // Any open screen counts, whether a menu, chat or the pause screen.
            return Minecraft.getInstance().screen != null;
        }

        static HitResult hitResult() {
            return Minecraft.getInstance().hitResult;
        }
    }
}
