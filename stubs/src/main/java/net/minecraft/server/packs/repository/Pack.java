// Stand-in for Minecraft: net.minecraft.server.packs.repository.Pack, a pack offered to the game with its metadata and place.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pack {
    private static final Logger LOGGER = LoggerFactory.getLogger(Pack.class);
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
        this.selectionConfig = selectionConfig;
    }

    /** The pack, with its pack.mcmeta read from the primary resources; null when that is missing or broken. */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig selectionConfig) {
        // Unlike Minecraft, the pack type is ignored: no compatibility with the game's pack
        // format, feature flags or overlays is worked out.
        try (PackResources primary = resources.openPrimary(location)) {
            PackMetadataSection section = primary.getMetadataSection(PackMetadataSection.TYPE);
            if (section == null) {
                LOGGER.warn("Missing metadata in pack {}", location.id());
                return null;
            }
            return new Pack(location, resources, new Metadata(section.description(), section.packFormat()), selectionConfig);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Failed to read pack {} metadata", location.id(), e);
            return null;
        }
    }

    public PackLocationInfo location() { return location; }
    public boolean isRequired() { return selectionConfig.required(); }
    public Position getDefaultPosition() { return selectionConfig.defaultPosition(); }
    public PackResources open() { return resources.openFull(location, metadata); }

    public record Metadata(Component description, int packFormat) {
    }

    public enum Position {
        TOP, BOTTOM
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }
}
