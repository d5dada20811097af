// Stand-in for NeoForge: net.neoforged.fml.config.ModConfig.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * A registered config: its spec bound to a TOML file in the config folder. The file is read when
 * the config is made; missing or invalid entries get their defaults and the file is written back.
 */
public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final ModConfigSpec spec;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        // Every type, SERVER included, resolves to the config folder here, while NeoForge reads
        // server configs from each world's serverconfig folder.
        Path path = FMLPaths.CONFIGDIR.get().resolve(fileName);
        try {
            Files.createDirectories(path.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig file = CommentedFileConfig.builder(path, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        file.load();
        spec.acceptConfig(file);
        spec.save();
    }

    public ModConfigSpec getSpec() {
        return spec;
    }
}
