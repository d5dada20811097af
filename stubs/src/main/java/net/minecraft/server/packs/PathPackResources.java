// Stand-in for Minecraft: net.minecraft.server.packs.PathPackResources, a pack read from a folder (assets/ and data/ below it).
package net.minecraft.server.packs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        this.location = location;
        this.root = root;
    }

    private static IoSupplier<InputStream> open(Path file) {
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) { return open(root.resolve(String.join("/", elements))); }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        return open(root.resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath()));
    }

    @Override
    public void listResources(PackType type, String namespace, String prefix, ResourceOutput output) {
        Path base = root.resolve(type.getDirectory()).resolve(namespace);
        Path folder = base.resolve(prefix);
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> files = Files.walk(folder)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                ResourceLocation id = ResourceLocation.tryParse(namespace + ":" + base.relativize(file).toString().replace('\\', '/'));
                // Minecraft logs a path that gives no valid id; here it is skipped silently.
                if (id != null) output.accept(id, () -> Files.newInputStream(file));
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> out = new TreeSet<>();
        Path folder = root.resolve(type.getDirectory());
        if (!Files.isDirectory(folder)) return out;
        try (Stream<Path> entries = Files.list(folder)) {
            // Minecraft logs a warning for each folder name that is not a valid namespace; this
            // stub drops it silently.
            entries.filter(Files::isDirectory).map(p -> p.getFileName().toString()).filter(ResourceLocation::isValidNamespace).forEach(out::add);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    @Override
    public <T> T getMetadataSection(MetadataSectionSerializer<T> serializer) throws IOException {
        Path meta = root.resolve("pack.mcmeta");
        if (!Files.isRegularFile(meta)) return null;
        try (Reader reader = Files.newBufferedReader(meta)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            String name = serializer.getMetadataSectionName();
            return json.has(name) ? serializer.fromJson(json.getAsJsonObject(name)) : null;
        }
    }

    @Override public PackLocationInfo location() { return location; }
    @Override public void close() {}
}
