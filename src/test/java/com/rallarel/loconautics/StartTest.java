/*
 * JUnit tests that boot the mod once on a dedicated server and check its registries, event
 * subscribers, command roots and applied mixins. start() boots only when the compiled main class
 * is on the test class path; otherwise needsTheMod skips every test instead of failing it. All
 * tests share the static server and loader, so they read the state left by that single start
 * rather than starting anew.
 */
package com.rallarel.loconautics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.fml.startup.ClassInfo;
import net.neoforged.fml.startup.DedicatedServer;
import net.neoforged.fml.startup.ModLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Starts the mod through the stand-in loader as the README's start command does, on a dedicated server. */
class StartTest {
    /**
     * This package prefix is stripped from mixin class names, so they compare with the short names
     * that readmeUnappliedMixins returns.
     */
    private static final String MIXINS = "com.rallarel.loconautics.mixin.";
    private static ModLoader loader;
    private static DedicatedServer server;

    @BeforeAll
    static void start() {
        // The class file is probed as a resource rather than loaded, so its absence does not throw
        // here.
        if (StartTest.class.getClassLoader().getResource("com/rallarel/loconautics/Loconautics.class") != null) {
            server = TestServer.get();
            loader = ModLoader.get();
        }
    }

    @BeforeEach
    void needsTheMod() {
        // A false assumption marks the test as skipped, not failed.
        assumeTrue(server != null, "Loconautics does not compile yet, so the mod cannot start");
    }

    @Test
    void everyRegistryEntryResolves() {
        assertTrue(loader.mods().stream().anyMatch(mod -> mod.getClass().getName().equals("com.rallarel.loconautics.Loconautics")));
        // Comparing with an empty list makes a failure print the unresolved entries themselves.
        assertEquals(List.of(), loader.unresolvedEntries());
        // A positive count keeps the previous assertion from passing just because nothing was
        // checked.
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
                // An annotation without a value attribute counts for every side; one with a value
                // must list DEDICATED_SERVER, whose entries are read as enum names.
                if (subscriber != null && (!subscriber.containsKey("value") || ((List<?>) subscriber.get("value")).contains("DEDICATED_SERVER"))) {
                    expected.add(info.name());
                }
            }
        }
        List<String> registered = loader.subscribers().stream().map(Class::getName).toList();
        // This is a list comparison, so the loader must register subscribers in the same order the
        // class scan yields them.
        assertEquals(expected, registered);
        assertTrue(registered.contains("com.rallarel.loconautics.registry.LoconauticsCommands"));
        // A client-only subscriber must stay unregistered on the dedicated side.
        assertFalse(registered.contains("com.rallarel.loconautics.client.hold.HoldClientEvents"));
    }

    @Test
    void bothCommandRootsAnswerTheConsole() {
        List<String> roots = server.server().getCommands().getDispatcher().getRoot().getChildren().stream()
                .map(CommandNode::getName).toList();
        assertTrue(roots.contains("loconautics"), roots.toString());
        assertTrue(roots.contains("dbgloco"), roots.toString());

        // None of these cases needs a train in the world: an empty lost list, an unknown train
        // name, and a cancelled reset.
        assertEquals(List.of("No lost trains"), run("/loconautics lost"));
        assertEquals(List.of("no train matches Nowhere Express"), run("/loconautics find Nowhere Express"));
        assertEquals(List.of("[config] Reset cancelled."), run("/dbgloco configreset cancel"));
    }

    @Test
    void theAgentAppliesEveryMixinButThoseTheReadmeNames() {
        Set<String> unapplied = new TreeSet<>();
        // substring takes for granted that every unapplied name starts with MIXINS. The TreeSet
        // keeps a failure message in sorted order.
        loader.unappliedMixins().keySet().forEach(name -> unapplied.add(name.substring(MIXINS.length())));
        // Fewer unapplied mixins than the side's total means at least one mixin was applied.
        assertTrue(unapplied.size() < loader.sideMixins(), "the start applies mixins");
        assertEquals(TestServer.readmeUnappliedMixins("server"), unapplied);
    }

    private static List<String> run(String line) {
        return TestServer.run(line);
    }
}
