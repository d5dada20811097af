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
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

/**
 * The loaded mods: "minecraft", "neoforge", every modId declared in a
 * META-INF/neoforge.mods.toml on the class path, the required dependencies those declare (a
 * mod only loads with them present; here the stand-ins are them), and the optional mods that the
 * stand-ins stand for (present, so loaded, as a mod jar in the mods folder is).
 */
public class ModList {
    /** The optional mods whose stand-ins are in this jar. */
    private static final Set<String> OPTIONAL_STAND_INS = Set.of("computercraft", "createbigcannons", "curios", "railways",
            "createrailwaysnavigator", "create_bb", "createdieselgenerators", "createpropulsion", "aeronautics", "hullsteel");
    /** The classes of those stand-ins that register their blocks and block entity types, as their mods do when loaded. */
    private static final List<String> OPTIONAL_CONTENT = List.of("de.mrjulsen.crn.CrnContent", "create_bb.BbContent",
            "com.jesz.createdieselgenerators.DieselGeneratorsContent", "dev.propulsionteam.propulsionsimulated.PropulsionContent",
            "dev.eriksonn.aeronautics.AeronauticsContent", "com.rallarel.hullsteel.HullsteelContent",
            "com.railwayteam.railways.RailwaysContent");

    /** The mod bus of the optional mods' stand-ins, on which they handle the mod bus events their mods handle. */
    private static final IEventBus STAND_IN_MOD_BUS = BusBuilder.builder().markerType(IModBusEvent.class).build();

    private static ModList instance;

    private final Set<String> modIds = new LinkedHashSet<>();

    private ModList() {
        modIds.add("minecraft");
        modIds.add("neoforge");
        modIds.addAll(OPTIONAL_STAND_INS);
        try {
            // The list is built from every mods.toml on the class path, plus the fixed ids above.
            // NeoForge builds it from the mods it actually loaded. A required dependency counts as
            // loaded here without any check that it is present.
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
                                    if ("required".equals(dependency.get("type"))) {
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
            // Loading and initializing these classes on the first get() is a side effect only this
            // stub has. NeoForge's get() loads no mod classes.
            for (String content : OPTIONAL_CONTENT) {
                try {
                    Class.forName(content, true, ModList.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return instance;
    }

    public static IEventBus standInModBus() {
        return STAND_IN_MOD_BUS;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
