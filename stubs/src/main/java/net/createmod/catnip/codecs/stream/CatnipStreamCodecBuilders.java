// Stand-in for Catnip: net.createmod.catnip.codecs.stream.CatnipStreamCodecBuilders, stream codec helpers.
package net.createmod.catnip.codecs.stream;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public class CatnipStreamCodecBuilders {
    public static <E extends Enum<E>> StreamCodec<ByteBuf, E> ofEnum(Class<E> type) {
        E[] values = type.getEnumConstants();
        return ByteBufCodecs.VAR_INT.map(i -> values[i], Enum::ordinal);
    }
}
