// Stand-in for Minecraft: net.minecraft.server.packs.resources.MultiPackResourceManager, a resource manager over packs, later packs on top.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        // Pack filter sections in pack.mcmeta, which in Minecraft hide files of lower packs, are
        // not applied here.
        for (int i = packs.size() - 1; i >= 0; i--) {
            IoSupplier<InputStream> stream = packs.get(i).getResource(type, id);
            if (stream != null) return Optional.of(resource(packs.get(i), id, stream));
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (PackResources pack : packs)
            for (String namespace : pack.getNamespaces(type))
                pack.listResources(type, namespace, path, (id, stream) -> {
                    // Unlike Minecraft, .mcmeta files are listed too when the filter passes them.
                    if (filter.test(id)) out.put(id, resource(pack, id, stream));
                });
        return out;
    }

    /** The resource, with its metadata from the same pack's "<file>.mcmeta" if there is one. */
    private Resource resource(PackResources pack, ResourceLocation id, IoSupplier<InputStream> stream) {
        return new Resource(pack, stream, () -> {
            IoSupplier<InputStream> meta = pack.getResource(type, id.withSuffix(".mcmeta"));
            return meta == null ? ResourceMetadata.EMPTY : ResourceMetadata.fromJsonStream(meta.get());
        });
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> out = new LinkedHashSet<>();
        packs.forEach(p -> out.addAll(p.getNamespaces(type)));
        return out;
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}
