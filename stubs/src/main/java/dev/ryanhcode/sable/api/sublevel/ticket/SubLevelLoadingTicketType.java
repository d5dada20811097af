// Stand-in for Sable: dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType, a named kind of force-load ticket.
package dev.ryanhcode.sable.api.sublevel.ticket;

import com.mojang.serialization.Codec;
import net.minecraft.resources.ResourceLocation;

public record SubLevelLoadingTicketType<T>(ResourceLocation id, Codec<T> codec) {
    public static <T> SubLevelLoadingTicketType<T> create(ResourceLocation id, Codec<T> codec) {
        return new SubLevelLoadingTicketType<>(id, codec);
    }
}
