/*
 * Holds a single lazily started dedicated server for the whole test JVM, and offers its overworld,
 * tick stepping, console commands and the README's list of unapplied mixins. get() is synchronized
 * and creates the server on its first call, reusing an already loaded ModLoader or loading one for
 * the dedicated side. Every other helper goes through get(), so whichever runs first starts the
 * server.
 */
package com.rallarel.loconautics;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.DedicatedServer;
import net.neoforged.fml.startup.ModLoader;

/**
 * The mod started through the stand-in loader as the README's start command does, once per test
 * JVM (the loader fills the registries once per process), on a dedicated server in a fresh world.
 */
public final class TestServer {
    private static DedicatedServer server;

    private TestServer() {
    }

    public static synchronized DedicatedServer get() {
        if (server == null) {
            // ModLoader.get() is null until a load has happened; when a loader already exists it
            // is reused instead of loaded again.
            ModLoader loader = ModLoader.get() != null ? ModLoader.get() : ModLoader.load(Dist.DEDICATED_SERVER);
            try {
                // Every JVM gets a new temporary directory, so no world carries over from an
                // earlier run.
                server = DedicatedServer.start(loader, Files.createTempDirectory("loconautics-world"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }

    public static MinecraftServer server() {
        return get().server();
    }

    public static ServerLevel level() {
        return server().overworld();
    }

    /** Runs the server for the given number of ticks. */
    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            get().tick(() -> true);
        }
    }

    /** Runs a line as the console would, with permission 4, and returns the feedback lines. */
    public static List<String> run(String line) {
        List<String> feedback = new ArrayList<>();
        // This console source keeps every system message, success and failure alike, in feedback,
        // and tells no admins.
        CommandSource console = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { feedback.add(message.getString()); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        // Level 4 is the highest permission, so no command is refused for lack of rights. The null
        // entity matches a console with no player behind it.
        CommandSourceStack source = new CommandSourceStack(console, Vec3.ZERO, Vec2.ZERO, level(), 4,
                "Server", Component.literal("Server"), server(), null);
        server().getCommands().performPrefixedCommand(source, line);
        return feedback;
    }

    /** The mixins that README.md lists as not applied on the given side. */
    public static Set<String> readmeUnappliedMixins(String side) {
        Set<String> listed = new TreeSet<>();
        // Matches README lines such as - `SomeMixin` (client, server): and keeps the name when the
        // requested side is among the comma-separated sides in brackets.
        Matcher line = Pattern.compile("(?m)^- `([\\w.$]+)` \\(([a-z, ]+)\\):").matcher(readme());
        while (line.find()) {
            if (List.of(line.group(2).split(", ")).contains(side)) {
                listed.add(line.group(1));
            }
        }
        return listed;
    }

    private static String readme() {
        try {
            // The path is resolved against the working directory, two levels below the README.
            return Files.readString(Path.of("../../README.md"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
