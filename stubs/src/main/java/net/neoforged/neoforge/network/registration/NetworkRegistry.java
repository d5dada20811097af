// Stand-in for NeoForge: net.neoforged.neoforge.network.registration.NetworkRegistry.
package net.neoforged.neoforge.network.registration;

import com.mojang.logging.LogUtils;
import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;

/**
 * The registered payloads, one table per receiving side. Delivery writes a payload with its
 * codec, reads it back and hands the copy to the receiving side's handler.
 */
public final class NetworkRegistry {
    /**
     * The version is stored but never compared, unlike NeoForge, which checks that both sides
     * registered the same version when connecting.
     */
    private record Entry<T extends CustomPacketPayload>(String version, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
    }

    private record Context(Player player, CustomPacketPayload.Type<?> type) implements IPayloadContext {
        /** Runs the task at once; a throw is logged, and completes the future exceptionally. */
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            // Unlike NeoForge, which queues the task on the main thread, the task runs on the
            // caller's thread before enqueueWork returns.
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                LOGGER.error("Failed to process a synchronized task of the payload: {}", type.id(), e);
                return CompletableFuture.failedFuture(e);
            }
        }
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final Map<CustomPacketPayload.Type<?>, Entry<?>> TO_SERVER = new HashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, Entry<?>> TO_CLIENT = new HashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(boolean toServer, String version, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Map<CustomPacketPayload.Type<?>, Entry<?>> table = toServer ? TO_SERVER : TO_CLIENT;
        if (table.putIfAbsent(type, new Entry<>(version, codec, handler)) != null) {
            throw new IllegalStateException("Payload registered twice: " + type);
        }
    }

    /** Sends one payload to the server (toServer) or to a client, as received by the given player. */
    public static void deliver(boolean toServer, CustomPacketPayload payload, Player player) {
        deliver(entry(toServer, payload), payload, player);
    }

    /** Whether a handler is registered for the payload type on the receiving side. */
    public static boolean isRegistered(boolean toServer, CustomPacketPayload.Type<?> type) {
        return (toServer ? TO_SERVER : TO_CLIENT).containsKey(type);
    }

    /** Writes and reads the payload back without handling it, for sends that have no receiver here. */
    public static CustomPacketPayload roundTrip(boolean toServer, CustomPacketPayload payload) {
        return copy(entry(toServer, payload), payload);
    }

    private static Entry<?> entry(boolean toServer, CustomPacketPayload payload) {
        Entry<?> entry = (toServer ? TO_SERVER : TO_CLIENT).get(payload.type());
        if (entry == null) {
            throw new IllegalStateException("Payload " + payload.type() + " is not registered to be sent "
                    + (toServer ? "to the server" : "to clients"));
        }
        return entry;
    }

    private static <T extends CustomPacketPayload> void deliver(Entry<T> entry, CustomPacketPayload payload, Player player) {
        entry.handler().handle(copy(entry, payload), new Context(player, payload.type()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T copy(Entry<T> entry, CustomPacketPayload payload) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        RegistryAccess access = server == null ? null : server.registryAccess();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        entry.codec().encode(buf, (T) payload);
        T read = entry.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type() + " left " + buf.readableBytes() + " bytes unread");
        }
        return read;
    }
}
