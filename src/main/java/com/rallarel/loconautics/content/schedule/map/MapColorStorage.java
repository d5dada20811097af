/*
 * Maps chunk coordinates to region files, one store per dimension under the world's
 * loconautics/map directory, split by dimension namespace and path. Chunk coordinates are split
 * into a region and a local slot with floor division and modulo by 32. Each region file stays open
 * in the store after first use until closeAll closes every file and discards all stores. Reads and
 * writes lock the store, and the static methods lock the class.
 */
package com.rallarel.loconautics.content.schedule.map;

import com.rallarel.loconautics.LoconauticsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MapColorStorage {

    private static final LevelResource MAP_COLOR_RESOURCE = new LevelResource("loconautics/map");

    private static final Map<ResourceKey<Level>, MapColorStorage> STORES = new HashMap<>();

    private final Path baseDir;
    private final Map<Long, MapColorRegionFile> openFiles = new HashMap<>();

    private MapColorStorage(Path baseDir) {
        this.baseDir = baseDir;
    }

    public static synchronized MapColorStorage get(ServerLevel level) {
        return STORES.computeIfAbsent(level.dimension(), key -> {
            Path dir = level.getServer().getWorldPath(MAP_COLOR_RESOURCE)
                    .resolve(key.location().getNamespace())
                    .resolve(key.location().getPath());
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                // The store is still created on failure; opening a region file there later raises
                // IOException, which the read and write paths log.
                LoconauticsConstants.LOGGER.error("Failed to create map color directory", e);
            }
            return new MapColorStorage(dir);
        });
    }

    public static synchronized void closeAll() {
        for (MapColorStorage store : STORES.values()) {
            for (MapColorRegionFile file : store.openFiles.values()) {
                try {
                    file.close();
                } catch (IOException e) {
                    LoconauticsConstants.LOGGER.error("Failed to close map color region file", e);
                }
            }
            store.openFiles.clear();
        }
        // Once cleared, the next get() builds a fresh store for the dimension.
        STORES.clear();
    }

    public synchronized void write(int chunkX, int chunkZ, byte[] colors) {
        try {
            int rx = regionX(chunkX);
            int rz = regionZ(chunkZ);
            MapColorRegionFile region = getOrOpen(rx, rz);
            region.write(localX(chunkX), localZ(chunkZ), colors);
        } catch (IOException e) {
            LoconauticsConstants.LOGGER.error("Failed to write map colors for chunk [{}, {}]",
                    chunkX, chunkZ, e);
        }
    }

    public synchronized byte[] read(int chunkX, int chunkZ) {
        try {
            int rx = regionX(chunkX);
            int rz = regionZ(chunkZ);
            long key = regionKey(rx, rz);
            // Opening a MapColorRegionFile creates the file, so a read of a never-written region
            // checks the disk first rather than leaving an empty file behind.
            if (!openFiles.containsKey(key) && !regionFileExists(rx, rz)) {
                return null;
            }
            MapColorRegionFile region = getOrOpen(rx, rz);
            return region.read(localX(chunkX), localZ(chunkZ));
        } catch (IOException e) {
            LoconauticsConstants.LOGGER.error("Failed to read map colors for chunk [{}, {}]",
                    chunkX, chunkZ, e);
            return null;
        }
    }

    /**
     * Chunks without stored colours are left out, so the result can be shorter than coords; each
     * pair is cast from long to int.
     */
    public synchronized List<MapColorEntry> readBatch(List<long[]> coords) {
        List<MapColorEntry> results = new ArrayList<>(coords.size());
        for (long[] coord : coords) {
            int cx = (int) coord[0];
            int cz = (int) coord[1];
            byte[] colors = read(cx, cz);
            if (colors != null) {
                results.add(new MapColorEntry(cx, cz, colors));
            }
        }
        return results;
    }

    private MapColorRegionFile getOrOpen(int rx, int rz) throws IOException {
        long key = regionKey(rx, rz);
        MapColorRegionFile file = openFiles.get(key);
        if (file == null) {
            Path filePath = baseDir.resolve("r." + rx + "." + rz + ".lms");
            file = new MapColorRegionFile(filePath);
            openFiles.put(key, file);
        }
        return file;
    }

    private boolean regionFileExists(int rx, int rz) {
        Path path = baseDir.resolve("r." + rx + "." + rz + ".lms");
        return Files.exists(path);
    }

    private static int regionX(int chunkX) {
        // floorDiv keeps negative chunks in negative regions: chunk -1 is region -1 at local 31,
        // not region 0.
        return Math.floorDiv(chunkX, MapColorRegionFile.REGION_SIZE);
    }

    private static int regionZ(int chunkZ) {
        return Math.floorDiv(chunkZ, MapColorRegionFile.REGION_SIZE);
    }

    private static int localX(int chunkX) {
        return Math.floorMod(chunkX, MapColorRegionFile.REGION_SIZE);
    }

    private static int localZ(int chunkZ) {
        return Math.floorMod(chunkZ, MapColorRegionFile.REGION_SIZE);
    }

    private static long regionKey(int rx, int rz) {
        // Masking rz stops a negative value sign-extending over the rx half, e.g. (0, -1) and (-1,
        // -1) stay distinct keys.
        return ((long) rx << 32) | (rz & 0xFFFFFFFFL);
    }

    public record MapColorEntry(int chunkX, int chunkZ, byte[] colors) {}
}
