// Stand-in for NeoForge: net.neoforged.fml.ModList.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The loaded mods: "minecraft", "neoforge", every modId declared in a
 * META-INF/neoforge.mods.toml on the class path, the required dependencies those declare (a
 * mod only loads with them present; here the stand-ins are them), and the optional ones that the
 * stand-ins stand for.
 */
public class ModList {
    /** The optional mods whose stand-ins are in this jar. */
    private static final Set<String> OPTIONAL_STAND_INS = Set.of("computercraft", "createbigcannons", "curios");

    private static ModList instance;

    private final Set<String> modIds = new LinkedHashSet<>();

    private ModList() {
        modIds.add("minecraft");
        modIds.add("neoforge");
        try {
            Enumeration<URL> files = ModList.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    Config toml = new TomlParser().parse(reader);
                    List<Config> mods = toml.get("mods");
                    if (mods != null) {
                        for (Config mod : mods) {
                            modIds.add(mod.get("modId"));
                            List<Config> dependencies = toml.get(List.of("dependencies", mod.get("modId")));
                            if (dependencies != null) {
                                for (Config dependency : dependencies) {
                                    if ("required".equals(dependency.get("type"))
                                            || OPTIONAL_STAND_INS.contains((String) dependency.get("modId"))) {
                                        modIds.add(dependency.get("modId"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized ModList get() {
        if (instance == null) {
            instance = new ModList();
        }
        return instance;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
