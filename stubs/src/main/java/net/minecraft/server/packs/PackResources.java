// Stand-in for Minecraft: net.minecraft.server.packs.PackResources, the files of one resource or data pack.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    /** A file at the pack's root (such as pack.png), or null. */
    IoSupplier<InputStream> getRootResource(String... elements);

    /** The file of the id on the given side, or null. */
    IoSupplier<InputStream> getResource(PackType type, ResourceLocation id);

    /** Each file of the namespace under the prefix folder. */
    void listResources(PackType type, String namespace, String prefix, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    /** The section of pack.mcmeta, or null. */
    <T> T getMetadataSection(MetadataSectionSerializer<T> serializer) throws IOException;

    PackLocationInfo location();

    @Override
    void close();

    @FunctionalInterface
    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }
}
