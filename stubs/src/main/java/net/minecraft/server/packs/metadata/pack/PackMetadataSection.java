// Stand-in for Minecraft: net.minecraft.server.packs.metadata.pack.PackMetadataSection, the "pack" section of pack.mcmeta.
package net.minecraft.server.packs.metadata.pack;

import com.google.gson.JsonObject;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

public record PackMetadataSection(Component description, int packFormat) {
    public static final MetadataSectionSerializer<PackMetadataSection> TYPE = new MetadataSectionSerializer<>() {
        @Override public String getMetadataSectionName() { return "pack"; }

        @Override
        public PackMetadataSection fromJson(JsonObject json) {
            // Reads the description as plain text; Minecraft parses a full text component.
            Component description = json.has("description") ? Component.literal(json.get("description").getAsString()) : Component.empty();
            return new PackMetadataSection(description, json.get("pack_format").getAsInt());
        }
    };
}
