// Stand-in for Minecraft: net.minecraft.server.packs.metadata.MetadataSectionSerializer, reads one section of an .mcmeta file.
package net.minecraft.server.packs.metadata;

import com.google.gson.JsonObject;

public interface MetadataSectionSerializer<T> {
    String getMetadataSectionName();

    T fromJson(JsonObject json);
}
