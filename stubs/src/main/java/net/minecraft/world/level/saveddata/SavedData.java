// Stand-in for Minecraft: net.minecraft.world.level.saveddata.SavedData.
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.jetbrains.annotations.Nullable;

/** Data kept with a level's save, written when marked dirty. */
public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** Writes the data (under "data") to the file when dirty, then is clean. */
    public void save(Path file, HolderLookup.Provider registries) {
        if (!dirty) {
            return;
        }
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        // No DataVersion is written and a write failure throws here, whereas Minecraft's adds the
        // version and only logs the failure.
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save data " + this, e);
        }
        setDirty(false);
    }

    /** How to make fresh data and how to read it back. The third part (data fixing) is unused. */
    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer,
            @Nullable Object type) {
    }
}
