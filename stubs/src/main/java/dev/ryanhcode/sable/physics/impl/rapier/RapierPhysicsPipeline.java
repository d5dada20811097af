// Stand-in for Sable: dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline, the pipeline of one level's scene.
package dev.ryanhcode.sable.physics.impl.rapier;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import org.jetbrains.annotations.Nullable;

public class RapierPhysicsPipeline extends PhysicsPipeline {
    private final ServerLevel level;

    public RapierPhysicsPipeline(ServerLevel level) {
        this.level = level;
    }

    /**
     * Hands a loaded chunk section to the scene as voxels, laid out y << 8 | z << 4 | x (0 air, 1 solid). Plot
     * sections (global false) belong to the body bodyId.
     */
    public void handleChunkSectionAddition(LevelChunkSection section, int sectionX, int sectionY, int sectionZ, boolean global, int bodyId) {
        int[] voxels = new int[4096];
        for (int i = 0; i < voxels.length; i++) {
            voxels[i] = section.getBlockState(i & 0xF, i >> 8, (i >> 4) & 0xF).isAir() ? 0 : 1;
        }
        Rapier3D.addChunk(Rapier3D.getSceneHandle(this.level), sectionX, sectionY, sectionZ, voxels, global, bodyId);
    }

    /** Records the new collider of the changed block in the level's scene (air has none). */
    @Override
    public void handleBlockChange(SectionPos sectionPos, @Nullable LevelChunkSection section, int x, int y, int z, BlockState oldState, BlockState newState) {
        Rapier3D.changeBlock(Rapier3D.getSceneHandle(this.level), (sectionPos.x() << 4) + x, (sectionPos.y() << 4) + y,
                (sectionPos.z() << 4) + z, newState.isAir() ? 0 : 1);
    }
}
