// Stand-in for Veil: foundry.veil.api.network.handler.PacketContext, where a received packet came from.
package foundry.veil.api.network.handler;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public interface PacketContext {
    @Nullable
    Player player();

    @Nullable
    Level level();
}
