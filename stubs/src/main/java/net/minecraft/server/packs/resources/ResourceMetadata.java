// Stand-in for Minecraft: net.minecraft.server.packs.resources.ResourceMetadata, the .mcmeta sections of a resource.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

public interface ResourceMetadata {
    ResourceMetadata EMPTY = new ResourceMetadata() {
        @Override public <T> Optional<T> getSection(MetadataSectionSerializer<T> serializer) { return Optional.empty(); }
    };

    <T> Optional<T> getSection(MetadataSectionSerializer<T> serializer);

    /** The sections of an .mcmeta JSON file. */
    static ResourceMetadata fromJsonStream(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            return new ResourceMetadata() {
                @Override
                public <T> Optional<T> getSection(MetadataSectionSerializer<T> serializer) {
                    String name = serializer.getMetadataSectionName();
                    // A serializer that returns null gives an empty result in this stub, while
                    // Minecraft wraps the result with Optional.of, which throws on null.
                    return json.has(name) ? Optional.ofNullable(serializer.fromJson(json.getAsJsonObject(name))) : Optional.empty();
                }
            };
        }
    }
}
