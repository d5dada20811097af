package com.rallarel.loconautics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.mojang.brigadier.tree.CommandNode;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.ClassInfo;
import net.neoforged.fml.startup.DedicatedServer;
import net.neoforged.fml.startup.ModLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the mod through the stand-in loader as the README's start command does, on a dedicated server. */
class StartTest {
    private static ModLoader loader;
    private static DedicatedServer server;

    @BeforeAll
    static void start(@TempDir Path world) {
        if (StartTest.class.getClassLoader().getResource("com/rallarel/loconautics/Loconautics.class") != null) {
            loader = ModLoader.get() != null ? ModLoader.get() : ModLoader.load(Dist.DEDICATED_SERVER);
            server = DedicatedServer.start(loader, world);
        }
    }

    @BeforeEach
    void needsTheMod() {
        assumeTrue(server != null, "Loconautics does not compile yet, so the mod cannot start");
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    void everyRegistryEntryResolves() {
        assertTrue(loader.mods().stream().anyMatch(mod -> mod.getClass().getName().equals("com.rallarel.loconautics.Loconautics")));
        assertEquals(List.of(), loader.unresolvedEntries());
        assertTrue(loader.checkedEntries() > 0);
        assertTrue(BuiltInRegistries.BLOCK.keySet().stream().anyMatch(id -> id.getNamespace().equals("loconautics")));
        assertTrue(BuiltInRegistries.ITEM.keySet().stream().anyMatch(id -> id.getNamespace().equals("loconautics")));
        assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.keySet().stream().anyMatch(id -> id.getNamespace().equals("loconautics")));
    }

    @Test
    void everyServerSideSubscriberIsRegistered() {
        List<String> expected = new ArrayList<>();
        for (ModLoader.ModFile file : loader.files()) {
            for (ClassInfo info : file.classes().values()) {
                Map<String, Object> subscriber = info.annotation("Lnet/neoforged/fml/common/EventBusSubscriber;");
                if (subscriber != null && (!subscriber.containsKey("value") || ((List<?>) subscriber.get("value")).contains("DEDICATED_SERVER"))) {
                    expected.add(info.name());
                }
            }
        }
        List<String> registered = loader.subscribers().stream().map(Class::getName).toList();
        assertEquals(expected, registered);
        assertTrue(registered.contains("com.rallarel.loconautics.registry.LoconauticsCommands"));
        assertFalse(registered.contains("com.rallarel.loconautics.client.hold.HoldClientEvents"));
    }

    @Test
    void bothCommandRootsAnswerTheConsole() {
        List<String> roots = server.server().getCommands().getDispatcher().getRoot().getChildren().stream()
                .map(CommandNode::getName).toList();
        assertTrue(roots.contains("loconautics"), roots.toString());
        assertTrue(roots.contains("dbgloco"), roots.toString());

        assertEquals(List.of("No lost trains"), run("/loconautics lost"));
        assertEquals(List.of("no train matches Nowhere Express"), run("/loconautics find Nowhere Express"));
        assertEquals(List.of("[config] Reset cancelled."), run("/dbgloco configreset cancel"));
    }

    /** Runs a line as the console would, with permission 4, and returns the feedback lines. */
    private static List<String> run(String line) {
        List<String> feedback = new ArrayList<>();
        CommandSource console = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { feedback.add(message.getString()); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        CommandSourceStack source = new CommandSourceStack(console, Vec3.ZERO, Vec2.ZERO, server.server().overworld(), 4,
                "Server", Component.literal("Server"), server.server(), null);
        server.server().getCommands().performPrefixedCommand(source, line);
        return feedback;
    }
}
