// Stand-in for Ponder: net.createmod.ponder.api.level.PonderLevel, the world of a scene: a client-side level on the
// built-in registries. It remembers the first state of each block a scene changes, so the scene can restore it.
package net.createmod.ponder.api.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

/** A schematic is placed into it as into a server level, which is why it is a ServerLevelAccessor. */
public class PonderLevel extends Level implements ServerLevelAccessor {
    private final Map<BlockPos, BlockState> originals = new HashMap<>();

    public PonderLevel() {
        super(Level.OVERWORLD, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY),
            DimensionType.OVERWORLD, true);
    }

    /** A scene's level stands apart from every server level. */
    @Override
    public ServerLevel getLevel() {
        throw new UnsupportedOperationException("A ponder level belongs to no server");
    }

    public void remember(BlockPos pos) {
        originals.putIfAbsent(pos.immutable(), getBlockState(pos));
    }

    public void restore(BlockPos pos) {
        BlockState original = originals.get(pos);
        if (original != null)
            setBlock(pos, original, 3);
    }
}
