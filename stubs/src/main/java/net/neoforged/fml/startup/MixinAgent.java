// Stand-in for NeoForge: the part of its loader that applies the mods' mixins when the game's classes load, as a java agent.
package net.neoforged.fml.startup;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.ISyntheticClassInfo;

/**
 * Applies the mixin configs that the mods' META-INF/neoforge.mods.toml name, with the Mixin library
 * and MixinExtras, to every class the application class loader loads. Start the JVM with
 * {@code -javaagent:<stubs jar>}; the side is CLIENT when the command line has {@code --client}.
 * A mixin that fails is reported (by {@link #report}), never fatal: Mixin then keeps its target
 * class untransformed, so the other mixins on that class are lost too.
 */
public final class MixinAgent implements ClassFileTransformer, IMixinErrorHandler {
    /** Packages whose classes are the agent's own machinery, never mixin targets. */
    private static final int CONSTANT_CLASS = 7;
    private static final List<String> OWN = List.of("org/spongepowered/", "org/objectweb/asm/", "com/llamalad7/mixinextras/",
            "net/neoforged/fml/startup/MixinAgent", "net/neoforged/fml/startup/ClassPathMixinService");
    private static volatile IMixinTransformer transformer;
    /** ClassLoader.defineClass, for the classes Mixin makes itself. */
    private static Method defineClass;
    private static final Set<String> definedSynthetic = ConcurrentHashMap.newKeySet();
    private static final Set<String> transformed = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> failedMixins = new ConcurrentHashMap<>();
    private static final Map<String, String> failedTargets = new ConcurrentHashMap<>();
    /** The mixins at least one of whose injector handlers a transformed class calls. */
    private static final Set<String> injected = ConcurrentHashMap.newKeySet();
    private static final String MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";
    /** Annotation packages of the injectors: Mixin's own and MixinExtras'. */
    private static final List<String> INJECTORS = List.of("Lorg/spongepowered/asm/mixin/injection/", "Lcom/llamalad7/mixinextras/injector/");

    public MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        MixinBootstrap.init();
        configs().forEach(Mixins::addConfiguration);
        Mixins.registerErrorHandlerClass(MixinAgent.class.getName());
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin's environment cannot enter its default phase", e);
        }
        transformer = ClassPathMixinService.createTransformer();
        try {
            instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
                    Map.of("java.lang", Set.of(MixinAgent.class.getModule())), Set.of(), Map.of());
            defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
            defineClass.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The agent cannot define Mixin's synthetic classes", e);
        }
        MixinExtrasBootstrap.init();
        instrumentation.addTransformer(new MixinAgent());
    }

    /** Whether the agent runs in this JVM. */
    public static boolean active() {
        return transformer != null;
    }

    /** Whether the JVM was started as a client: its command line has --client. */
    static boolean client() {
        return (" " + System.getProperty("sun.java.command", "") + " ").contains(" --client ");
    }

    /** The mixin configs named by every META-INF/neoforge.mods.toml on the class path. */
    private static List<String> configs() {
        List<String> configs = new ArrayList<>();
        try {
            Enumeration<URL> tomls = ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(tomls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    for (Config mixin : new TomlParser().parse(reader).<List<Config>>getOrElse("mixins", List.of())) {
                        configs.add(mixin.get("config"));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return configs;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || className == null || redefined != null || OWN.stream().anyMatch(className::startsWith)) {
            return null;
        }
        String name = className.replace('/', '.');
        try {
            byte[] result = transformer.transformClassBytes(name, name, bytes);
            if (result == bytes) {
                return null;
            }
            transformed.add(name);
            recordInjected(result);
            defineSynthetic(loader, result);
            return result;
        } catch (Throwable t) {
            // A failed injection check (require) ends the class's transformation and reaches no error handler.
            failedTargets.putIfAbsent(name, reason(t));
            return null;
        }
    }

    /**
     * Mixin makes some classes itself (the argument bundles of {@code @ModifyArgs}), which no class
     * path holds: each is defined in the loader of the first transformed class that names it.
     */
    private static void defineSynthetic(ClassLoader loader, byte[] bytes) throws ReflectiveOperationException {
        ClassReader reader = new ClassReader(bytes);
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int item = 1; item < reader.getItemCount(); item++) {
            int offset = reader.getItem(item);
            if (offset <= 0 || bytes[offset - 1] != CONSTANT_CLASS) {
                continue;
            }
            String className = reader.readUTF8(offset, buffer);
            ISyntheticClassInfo synthetic = className.startsWith("org/spongepowered/asm/synthetic/")
                    ? transformer.getExtensions().getSyntheticClassRegistry().findSyntheticClass(className) : null;
            if (synthetic != null && definedSynthetic.add(synthetic.getName())) {
                byte[] generated = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), synthetic.getClassName());
                defineClass.invoke(loader, synthetic.getClassName(), generated, 0, generated.length);
            }
        }
    }

    /**
     * Marks each mixin whose merged methods (Mixin tags them with {@code @MixinMerged}) the
     * transformed class calls anywhere: one of its injectors found its injection point.
     */
    private static void recordInjected(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_FRAMES);
        Map<String, String> mergedBy = new HashMap<>();
        for (MethodNode method : node.methods) {
            for (AnnotationNode annotation : annotations(method)) {
                if (annotation.desc.equals(MERGED) && annotation.values != null) {
                    for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
                        if (annotation.values.get(i).equals("mixin")) mergedBy.put(method.name + method.desc, (String) annotation.values.get(i + 1));
                    }
                }
            }
        }
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof MethodInsnNode call && call.owner.equals(node.name)) {
                    String mixin = mergedBy.get(call.name + call.desc);
                    if (mixin != null && !mixin.equals(mergedBy.get(method.name + method.desc))) injected.add(mixin);
                } else if (insn instanceof InvokeDynamicInsnNode dynamic) {
                    for (Object argument : dynamic.bsmArgs) {
                        if (argument instanceof Handle handle && handle.getOwner().equals(node.name)
                                && mergedBy.containsKey(handle.getName() + handle.getDesc())) {
                            injected.add(mergedBy.get(handle.getName() + handle.getDesc()));
                        }
                    }
                }
            }
        }
    }

    private static List<AnnotationNode> annotations(MethodNode method) {
        List<AnnotationNode> all = new ArrayList<>();
        if (method.visibleAnnotations != null) all.addAll(method.visibleAnnotations);
        if (method.invisibleAnnotations != null) all.addAll(method.invisibleAnnotations);
        return all;
    }

    /** Whether the mixin class declares an injector (a method carrying one of the injector annotations). */
    private static boolean hasInjectors(String mixin) {
        try (InputStream in = ClassLoader.getSystemClassLoader().getResourceAsStream(mixin.replace('.', '/') + ".class")) {
            if (in == null) return false;
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node.methods.stream().flatMap(method -> annotations(method).stream())
                    .anyMatch(annotation -> INJECTORS.stream().anyMatch(annotation.desc::startsWith));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public ErrorAction onPrepareError(IMixinConfig config, Throwable th, IMixinInfo mixin, ErrorAction action) {
        failedMixins.putIfAbsent(mixin.getClassName(), reason(th));
        // The action Mixin proposes is ignored and WARN is always returned, so a mixin of a
        // required config only logs its failure here, where Mixin's default handling stops with an
        // error.
        return ErrorAction.WARN;
    }

    @Override
    public ErrorAction onApplyError(String targetClassName, Throwable th, IMixinInfo mixin, ErrorAction action) {
        failedMixins.putIfAbsent(mixin.getClassName(), reason(th));
        failedTargets.putIfAbsent(targetClassName, mixin.getClassName() + " failed");
        // As in onPrepareError, the proposed action is ignored, where Mixin by default would fail
        // for a mixin of a required config.
        return ErrorAction.WARN;
    }

    private static String reason(Throwable t) {
        StringBuilder reason = new StringBuilder();
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (cause.getMessage() != null && reason.indexOf(cause.getMessage()) < 0) {
                reason.append(reason.isEmpty() ? "" : ": ").append(cause.getMessage());
            }
        }
        // Mixin's own trail of phases and the refmap note say nothing about the cause.
        return reason.toString().replace('\n', ' ').replaceAll(" ?No refMap loaded\\.| ?\\[[A-Z_]+ Applicator Phase.*?\\]", "");
    }

    /**
     * Loads the target classes of the given mixins (mixin class name to its targets and whether it is
     * {@code @Pseudo}), so that they are transformed as the game would when it reaches them, and
     * returns each mixin that is not applied with the reason, in the given order.
     */
    static Map<String, String> report(Map<String, List<String>> targets, Set<String> pseudo) {
        Map<String, String> unapplied = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> mixin : targets.entrySet()) {
            String missing = null;
            for (String target : mixin.getValue()) {
                try {
                    Class.forName(target, false, ClassLoader.getSystemClassLoader());
                } catch (ClassNotFoundException | LinkageError e) {
                    missing = target;
                }
            }
            String name = mixin.getKey();
            if (transformer == null) {
                unapplied.put(name, "no mixin agent in this JVM");
            } else if (missing == null && !failedMixins.containsKey(name) && transformed.containsAll(mixin.getValue())) {
                if (!injected.contains(name) && hasInjectors(name)) {
                    unapplied.put(name, "merged nothing: none of its injection points is in " + String.join(", ", mixin.getValue()));
                }
                continue;
            } else if (missing != null && pseudo.contains(name)) {
                unapplied.put(name, "skipped: @Pseudo, and its target " + missing + " is absent");
            } else if (missing != null) {
                unapplied.put(name, "target class " + missing + " is missing");
            } else if (failedMixins.containsKey(name)) {
                unapplied.put(name, failedMixins.get(name));
            } else {
                String failure = mixin.getValue().stream().map(failedTargets::get).filter(f -> f != null).findFirst()
                        .orElse("not applied");
                String simpleName = name.substring(name.lastIndexOf('.') + 1);
                unapplied.put(name, failure.contains(simpleName) ? failure : "lost: its target stayed untransformed (" + failure + ")");
            }
        }
        return Collections.unmodifiableMap(unapplied);
    }
}
