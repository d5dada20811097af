/*
 * Checks the mixin config against the compiled mixin classes. The test reads
 * loconautics.mixins.json and records which section lists each name. It then walks the compiled
 * mixin package and reads each class's @Mixin targets with ASM. Both name sets must match. Each
 * mixin whose side can be decided must sit under "client" exactly when it or one of its targets is
 * client-only. Targets are judged by package prefixes, by @OnlyIn(Dist.CLIENT), and by walking
 * superclasses, interfaces and enclosing classes.
 */
package com.rallarel.loconautics.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * The config the mixin agent and a real Mixin run read: every @Mixin class under the mixin package is listed once, each listed class exists and carries
 * @Mixin, and the mixins whose targets only a client has are listed under "client", so a dedicated
 * server never looks for them.
 */
class MixinConfigTest {
    private static final String PACKAGE = "com.rallarel.loconautics.mixin";

    @Test
    void everyMixinIsListedOnceAndClientOnlyOnesUnderClient() throws Exception {
        JsonObject config;
        // The config is read from the test classpath, so a build that leaves it out fails on the
        // null stream, not on a parse error.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("loconautics.mixins.json")) {
            assertNotNull(in, "loconautics.mixins.json is missing");
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        assertEquals(PACKAGE, config.get("package").getAsString());
        // The map goes from each listed name to the one section listing it. Its keys are later
        // compared with the names found on disk.
        Map<String, String> sectionOf = new TreeMap<>();
        for (String section : List.of("mixins", "client", "server")) {
            // A missing section counts as empty, so a config with only "mixins" is accepted.
            JsonArray names = config.has(section) ? config.getAsJsonArray(section) : new JsonArray();
            // Map.put returns the earlier section, so a name seen a second time fails, even across
            // sections. For example, "Foo" in both "mixins" and "client" fails on its second put.
            names.forEach(name -> assertEquals(null, sectionOf.put(name.getAsString(), section), name + " is listed twice"));
        }

        Map<String, List<String>> mixins = mixinTargets();
        // Both sides become sorted sets, so order does not matter. An unlisted @Mixin class fails
        // here, and so does a listed name with no compiled @Mixin class.
        assertEquals(new TreeSet<>(mixins.keySet()), new TreeSet<>(sectionOf.keySet()),
                "the @Mixin classes and the classes the config lists differ");

        List<String> wrongSide = new ArrayList<>();
        mixins.forEach((name, targets) -> {
            // A name under the config's "client." subpackage counts as client-side whatever its
            // targets are.
            boolean client = name.startsWith("client.") || targets.stream().anyMatch(MixinConfigTest::clientOnly);
            // An absent optional mod's class cannot be judged here unless its package names the side.
            boolean known = client || targets.stream().allMatch(MixinConfigTest::present);
            // A side is judged only when it is known. A mixin in "mixins" or "server" with a
            // client-only target is reported, and so is a "client" one with none. All misplaced
            // mixins are collected first so that one failure lists them all.
            if (known && client != sectionOf.get(name).equals("client")) {
                wrongSide.add(name + " " + targets + " is under " + sectionOf.get(name));
            }
        });
        assertEquals(List.of(), wrongSide);
    }

    /** Each class under the mixin package that carries @Mixin, by its name in the config, with its targets. */
    private Map<String, List<String>> mixinTargets() throws IOException, URISyntaxException {
        // The package directory is found from a class known to sit in it. This needs the compiled
        // classes to be in a directory, not a jar, because Files.walk works on the resulting path.
        Path root = Path.of(getClass().getClassLoader().getResource(PACKAGE.replace('.', '/') + "/ClipContextAccessor.class").toURI())
                .getParent();
        Map<String, List<String>> out = new TreeMap<>();
        try (Stream<Path> files = Files.walk(root)) {
            // Every .class file under the package counts, nested ones included. The collected list
            // is iterated while the walk stream is still open.
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                byte[] bytes = Files.readAllBytes(file);
                // The bundled ASM reads class files up to Java 18; these use nothing newer.
                bytes[6] = 0;
                bytes[7] = 62;
                // The path relative to the package root becomes the config name. For example,
                // client/station/Foo.class becomes client.station.Foo, and nested classes keep
                // their "$".
                String name = root.relativize(file).toString().replace(".class", "").replace('/', '.');
                List<String> targets = readMixinTargets(bytes);
                if (targets == null) {
                    // Only nested classes, such as anonymous or inner helpers, may lack @Mixin. A
                    // top-level class without it fails.
                    assertTrue(name.contains("$"), name + " sits in the mixin package without @Mixin");
                    continue;
                }
                out.put(name, targets);
            }
        }
        return out;
    }

    /** The value and targets of the class's @Mixin, or null without one. */
    private static List<String> readMixinTargets(byte[] bytes) {
        List<List<String>> found = new ArrayList<>();
        // The visitor collects annotation values only. The skip flags leave out method bodies,
        // debug data and frames, which this check does not need.
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                // Visibility is ignored, so @Mixin is matched by descriptor whether it was kept as
                // visible or invisible.
                if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return null;
                List<String> targets = new ArrayList<>();
                found.add(targets);
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        // Both the class-literal "value" array and the string "targets" array feed
                        // the same list, so a mixin may name its targets either way.
                        if (!name.equals("value") && !name.equals("targets")) return null;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String unused, Object value) {
                                // Class literals arrive as ASM Types. String targets arrive with
                                // '/' separators, which are turned into dots so both forms match
                                // class names.
                                targets.add(value instanceof Type type ? type.getClassName() : ((String) value).replace('/', '.'));
                            }
                        };
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        // With no @Mixin the result is null. A @Mixin naming no targets gives an empty list, which
        // the side check treats as not client-only.
        return found.isEmpty() ? null : found.getFirst();
    }

    /**
     * A target a dedicated server lacks: it or a type it extends lives in a client package or a
     * client-only library, or is marked client-only.
     */
    private static boolean clientOnly(String target) {
        // The package test comes first, so a target in a client package counts even when it is
        // absent from the classpath.
        if (clientPackage(target)) return true;
        if (!present(target)) return false;
        // The walk is depth-first over a work list. It stops at the first client package or
        // @OnlyIn(Dist.CLIENT) found among superclasses, interfaces and enclosing classes. There
        // is no visited set, so a shared interface may be checked more than once.
        List<Class<?>> todo = new ArrayList<>(List.of(load(target)));
        while (!todo.isEmpty()) {
            Class<?> next = todo.removeLast();
            if (clientPackage(next.getName())) return true;
            OnlyIn side = next.getAnnotation(OnlyIn.class);
            if (side != null && side.value() == Dist.CLIENT) return true;
            if (next.getSuperclass() != null) todo.add(next.getSuperclass());
            todo.addAll(List.of(next.getInterfaces()));
            if (next.getEnclosingClass() != null) todo.add(next.getEnclosingClass());
        }
        return false;
    }

    private static boolean present(String target) {
        // Presence is looked up as a class-file resource, so checking an absent optional class
        // neither throws nor loads anything.
        return MixinConfigTest.class.getClassLoader().getResource(target.replace('.', '/') + ".class") != null;
    }

    private static Class<?> load(String target) {
        try {
            // The class is loaded without initialising it, so no static initialiser of a target
            // runs just to read its hierarchy.
            return Class.forName(target, false, MixinConfigTest.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // Callers check present first, so this error only comes up if the resource exists but
            // the class cannot be loaded.
            throw new AssertionError(target, e);
        }
    }

    private static boolean clientPackage(String name) {
        // Any package path containing ".client." matches. For example,
        // net.minecraft.client.renderer.LevelRenderer is client-only by its name alone.
        return name.startsWith("com.mojang.blaze3d.") || name.startsWith("dev.engine_room.flywheel.")
                || name.startsWith("net.createmod.ponder.") || name.contains(".client.");
    }
}
