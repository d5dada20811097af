/*
 * Finds every payload record in the compiled network.packets folder and builds a sample instance
 * of each by reflection from seed-driven values. For each payload it checks that it is registered
 * in exactly one direction, and for most packages that writing, reading back and writing again
 * gives the same bytes. A second test feeds StationParkedSyncPacket through the client path and
 * reads the resulting state from SableTrainClientRegistry. The server is started once up front,
 * because both the registry lookups and the codec buffers need it.
 */
package com.rallarel.loconautics.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.network.packets.train.StationParkedSyncPacket;
import com.rallarel.loconautics.trainphysics.state.SableTrainClientRegistry;
import io.netty.buffer.Unpooled;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoconauticsPacketsTest {

    @BeforeAll
    static void start() {
        // Starting the server makes NetworkRegistry and server().registryAccess() usable for every
        // test in the class.
        TestServer.get();
    }

    /** Every payload record of the mod, from the compiled network.packets folder. */
    private static List<Class<?>> payloads() throws IOException, URISyntaxException, ClassNotFoundException {
        // The class root is the code source location of LoconauticsPackets. Files.walk needs that
        // location to be a directory of class files on disk.
        Path root = Path.of(LoconauticsPackets.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path packets = root.resolve("com/rallarel/loconautics/network/packets");
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(packets)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name);
                // Only records that implement CustomPacketPayload are kept. Other classes in the
                // folder, such as helpers, are skipped.
                if (type.isRecord() && CustomPacketPayload.class.isAssignableFrom(type)) out.add(type);
            }
        }
        return out;
    }

    /**
     * The counter is static and shared by every value call, nested ones included, so it keeps
     * rising across types and tests.
     */
    private static int seed = 3;

    /** A value of the type, different from the last one made, so swapped fields show. */
    private static Object value(Type type) throws ReflectiveOperationException {
        // Incrementing first means each call, and each field, gets a fresh number. Example: for a
        // record (int, int) starting at seed 3, the record's own call takes 4 and its fields get 5
        // and 6, so swapping them on the wire changes the bytes.
        seed++;
        Class<?> raw = type instanceof ParameterizedType p ? (Class<?>) p.getRawType() : (Class<?>) type;
        if (raw == int.class || raw == Integer.class) return seed;
        if (raw == long.class || raw == Long.class) return (long) seed * 1000;
        if (raw == float.class || raw == Float.class) return seed + 0.25f;
        if (raw == double.class || raw == Double.class) return seed + 0.5;
        if (raw == boolean.class || raw == Boolean.class) return seed % 2 == 0;
        if (raw == short.class) return (short) seed;
        if (raw == String.class) return "s" + seed;
        if (raw == UUID.class) return new UUID(seed, seed * 7L);
        if (raw == BlockPos.class) return new BlockPos(seed, 64 + seed, -seed);
        if (raw == Vec3.class) return new Vec3(seed, seed + 0.5, -seed);
        if (raw == ResourceLocation.class) return ResourceLocation.fromNamespaceAndPath("loconautics", "id" + seed);
        if (raw == long[].class) return new long[] {seed, seed + 1};
        if (raw == byte[].class) { byte[] colors = new byte[256]; colors[0] = (byte) seed; return colors; } // map colours: one chunk
        if (raw == org.joml.Vector3dc.class || raw == org.joml.Vector3d.class) return new org.joml.Vector3d(seed, seed + 1, -seed);
        if (raw == org.joml.Quaterniondc.class || raw == org.joml.Quaterniond.class) return new org.joml.Quaterniond(0.1 * seed, 0.2, 0.3, 0.9);
        if (raw == int[].class) return new int[] {seed, seed + 2};
        if (raw.isEnum()) {
            Object[] constants = raw.getEnumConstants();
            // An enum takes the constant at seed modulo its size. With three constants and seed 7,
            // that is constants[1].
            return constants[seed % constants.length];
        }
        // Type arguments come only from a parameterized type. A raw List, Set or Map has none, so
        // args[0] would index past an empty array.
        Type[] args = type instanceof ParameterizedType p ? p.getActualTypeArguments() : new Type[0];
        if (raw == List.class) return List.of(value(args[0]));
        if (raw == Set.class) return Set.of(value(args[0]));
        // Collections hold a single element. For a map, key and value are made by two calls, so
        // they get different seeds.
        if (raw == Map.class) return Map.of(value(args[0]), value(args[1]));
        // A record is built through its canonical constructor, with parameter types taken in
        // component order and each component filled by a recursive call.
        if (raw.isRecord()) {
            RecordComponent[] parts = raw.getRecordComponents();
            Class<?>[] types = new Class<?>[parts.length];
            Object[] values = new Object[parts.length];
            for (int i = 0; i < parts.length; i++) {
                types[i] = parts[i].getType();
                values[i] = value(parts[i].getGenericType());
            }
            return raw.getDeclaredConstructor(types).newInstance(values);
        }
        Constructor<?> widest = null;
        // Other types use the public constructor with the most parameters. On a tie the first one
        // found is kept.
        for (Constructor<?> c : raw.getConstructors()) {
            if (widest == null || c.getParameterCount() > widest.getParameterCount()) widest = c;
        }
        // A type that matches no rule above and has no public constructor fails with its name in
        // the message.
        if (widest == null) throw new AssertionError("no value for " + raw);
        Object[] values = new Object[widest.getParameterCount()];
        for (int i = 0; i < values.length; i++) values[i] = value(widest.getGenericParameterTypes()[i]);
        return widest.newInstance(values);
    }

    @SuppressWarnings("unchecked")
    private static byte[] encode(Class<?> type, Object payload) throws ReflectiveOperationException {
        // Each payload must have a public static STREAM_CODEC field. getField throws if it is
        // missing, and that fails the test.
        StreamCodec<RegistryFriendlyByteBuf, Object> codec =
                (StreamCodec<RegistryFriendlyByteBuf, Object>) type.getField("STREAM_CODEC").get(null);
        // A RegistryFriendlyByteBuf needs registry access, which is taken from the running test
        // server.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), TestServer.server().registryAccess());
        codec.encode(buf, payload);
        // Only the readable bytes are copied out, so two encodings compare by content and length
        // alone.
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    /**
     * A round trip in a direction the payload is not registered for throws IllegalStateException
     * with an "is not registered" message, which this maps to false. Any other failure is
     * rethrown, so a broken codec is not read as a missing registration.
     */
    private static boolean registered(boolean toServer, CustomPacketPayload payload) {
        try {
            NetworkRegistry.roundTrip(toServer, payload);
            return true;
        } catch (IllegalStateException e) {
            if (e.getMessage().contains("is not registered")) return false;
            throw e;
        }
    }

    @Test
    void everyPayloadIsRegisteredOneWayAndReadsBackWhatItWrote() throws Exception {
        List<Class<?>> payloads = payloads();
        // At least 45 payloads must be found, so a walk that finds nothing cannot pass. The
        // message lists what was found.
        assertTrue(payloads.size() >= 45, payloads.toString());
        for (Class<?> type : payloads) {
            CustomPacketPayload payload = (CustomPacketPayload) value(type);
            boolean toServer = registered(true, payload);
            boolean toClient = registered(false, payload);
            // XOR demands exactly one direction: both true or both false fails.
            assertTrue(toServer ^ toClient, type.getSimpleName() + " registered to server " + toServer + ", to client " + toClient);
            String pkg = type.getPackageName();
            // Payloads in the controls, selector and attachment packages are checked for
            // registration only and skip the byte comparison.
            if (pkg.endsWith(".controls") || pkg.endsWith(".selector") || pkg.endsWith(".attachment")) continue;
            // Written, read back and written again gives the same bytes: every field reads where it was written.
            CustomPacketPayload copy = NetworkRegistry.roundTrip(toServer, payload);
            assertArrayEquals(encode(type, payload), encode(type, copy), type.getSimpleName());
        }
    }

    @Test
    void stationParkedSyncReachesTheClientMirrorThroughItsCodec() {
        BlockPos station = new BlockPos(5100, 64, 500);
        // An approach of 0f with carriages 3 and 7 makes the station report as parked, and each
        // field is readable from the client registry.
        NetworkRegistry.deliver(false, new StationParkedSyncPacket(station, "Harbour Line", List.of(3, 7), 5, "freight", 0f), null);
        assertTrue(SableTrainClientRegistry.isStationParked(station));
        assertEquals("Harbour Line", SableTrainClientRegistry.stationTrainName(station));
        assertArrayEquals(new int[] {3, 7}, SableTrainClientRegistry.stationCarriages(station));
        assertEquals(5, SableTrainClientRegistry.stationMapColorIndex(station));
        assertEquals("freight", SableTrainClientRegistry.stationIconType(station));

        // A train still on its way: not parked, but the station has one coming at that distance.
        NetworkRegistry.deliver(false, new StationParkedSyncPacket(station, "Harbour Line", List.of(3), 5, "", 12.5f), null);
        assertFalse(SableTrainClientRegistry.isStationParked(station));
        assertTrue(SableTrainClientRegistry.stationHasTrain(station));
        assertEquals(12.5f, SableTrainClientRegistry.stationApproach(station));

        // After clear, a packet with an empty name, no carriages and Float.MAX_VALUE as the
        // approach leaves the station reporting no train.
        StationParkedSyncPacket.clear(station);
        NetworkRegistry.deliver(false, new StationParkedSyncPacket(station, "", List.of(), 0, "", Float.MAX_VALUE), null);
        assertFalse(SableTrainClientRegistry.stationHasTrain(station));
    }
}
