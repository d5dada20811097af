// Stand-in for Minecraft: net.minecraft.network.protocol.PacketUtils, keeps a packet's handling on the server thread.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;
import net.minecraft.server.RunningOnDifferentThreadException;
import net.minecraft.server.level.ServerLevel;

public final class PacketUtils {
    private PacketUtils() {}

    /** Off the server thread, queues the packet's handling onto it and throws to end this call; on it, returns. */
    public static <T extends PacketListener> void ensureRunningOnSameThread(Packet<T> packet, T listener, ServerLevel level) {
        if (level.getServer().isSameThread()) return;
        // The queued handling in this stub calls handle directly, without the listener check and
        // exception handling that Minecraft wraps around it.
        level.getServer().execute(() -> packet.handle(listener));
        throw RunningOnDifferentThreadException.RUNNING_ON_DIFFERENT_THREAD;
    }
}
