/*
 * Stores 256-byte colour payloads for a 32 by 32 block of chunks in one file. A 4096-byte header
 * holds one big-endian int per chunk slot giving the payload's byte offset, with 0 meaning absent.
 * The header is mirrored in memory when the file opens, and each slot's first write appends a
 * payload at the end of the file. Later writes overwrite that payload in place, so the file never
 * shrinks.
 */
package com.rallarel.loconautics.content.schedule.map;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class MapColorRegionFile implements AutoCloseable {

    public static final int REGION_SIZE = 32;
    public static final int CHUNK_SLOTS = REGION_SIZE * REGION_SIZE;
    public static final int HEADER_BYTES = CHUNK_SLOTS * Integer.BYTES;
    public static final int PAYLOAD_BYTES = 256;

    private final FileChannel channel;
    /**
     * Offset 0 can mark an empty slot because payloads always start at or after HEADER_BYTES.
     */
    private final int[] offsets = new int[CHUNK_SLOTS];

    public MapColorRegionFile(Path path) throws IOException {
        boolean exists = Files.exists(path);
        this.channel = FileChannel.open(path,
                StandardOpenOption.READ,
                StandardOpenOption.WRITE,
                StandardOpenOption.CREATE);
        if (exists) {
            readHeader();
        } else {
            writeEmptyHeader();
        }

    }

    public void write(int localX, int localZ, byte[] colors) throws IOException {
        if (colors == null || colors.length != PAYLOAD_BYTES) {
            throw new IllegalArgumentException("colors must be exactly " + PAYLOAD_BYTES + " bytes");
        }

        int slot = slot(localX, localZ);
        int offset = offsets[slot];
        if (offset == 0) {
            // The first payload lands at 4096, the end of the header, the next at 4352, and so on.
            offset = (int) channel.size();
            offsets[slot] = offset;
            // The header entry is written as soon as the offset is claimed, keeping the file's
            // header in step with the in-memory copy.
            writeOffsetEntry(slot, offset);
        }

        ByteBuffer buf = ByteBuffer.wrap(colors);
        int written = 0;
        while (written < PAYLOAD_BYTES) {
            int n = channel.write(buf, offset + written);
            written += n;
        }

    }

    public byte[] read(int localX, int localZ) throws IOException {
        int slot = slot(localX, localZ);
        int offset = offsets[slot];
        if (offset == 0) {
            return null;
        }

        byte[] colors = new byte[PAYLOAD_BYTES];
        ByteBuffer buf = ByteBuffer.wrap(colors);
        int total = 0;
        while (total < PAYLOAD_BYTES) {
            int n = channel.read(buf, offset + total);
            // A negative count means end of file, so a payload cut short by the file's end reads
            // as absent.
            if (n < 0) return null;
            total += n;
        }

        return colors;
    }

    public boolean hasChunk(int localX, int localZ) {
        return offsets[slot(localX, localZ)] != 0;
    }

    @Override
    public void close() throws IOException {
        if (channel != null && channel.isOpen()) {
            // force(true) flushes file data and metadata to the device before closing.
            channel.force(true);
            channel.close();
        }
    }

    private void readHeader() throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(HEADER_BYTES);
        channel.read(buf, 0);
        buf.flip();
        for (int i = 0; i < CHUNK_SLOTS; i++) {
            offsets[i] = buf.getInt();
        }

    }

    private void writeEmptyHeader() throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(HEADER_BYTES);
        channel.write(buf, 0);
    }

    private void writeOffsetEntry(int slot, int offset) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(Integer.BYTES);
        buf.putInt(offset);
        buf.flip();
        channel.write(buf, (long) slot * Integer.BYTES);
    }

    private static int slot(int localX, int localZ) {
        // Slots run x-first, e.g. local (3, 2) is slot 67, whose header entry starts at byte 268.
        return localX + localZ * REGION_SIZE;
    }
}
