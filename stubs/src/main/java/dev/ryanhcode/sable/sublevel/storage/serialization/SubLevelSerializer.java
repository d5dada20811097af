// Stand-in for Sable: dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer, a sub-level with its plot's blocks to a tag and back.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.util.SableNBTUtils;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Tag layout: uuid, pose, bounds, user_data, linear_velocity, angular_velocity and plot {plot_x, plot_z (grid slot),
 * chunks {"dx,dz" (chunk offset from the plot's first chunk): {sections {"index": {blocks [{x, y, z, state}]}},
 * block_entities [tags with absolute x, y, z]}}}.
 */
public final class SubLevelSerializer {
    private SubLevelSerializer() {
    }

    public static SubLevelData toData(ServerSubLevel subLevel, List<?> extra) {
        ServerLevel level = subLevel.getLevel();
        CompoundTag tag = new CompoundTag();
        tag.putUUID("uuid", subLevel.getUniqueId());
        tag.put("pose", SableNBTUtils.writePose3d(subLevel.logicalPose()));
        BoundingBox3dc bounds = subLevel.boundingBox();
        tag.put("bounds", writeBounds(bounds));
        tag.put("user_data", subLevel.getUserDataTag().copy());
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) {
            PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
            tag.put("linear_velocity", SableNBTUtils.writeVector(pipeline.getLinearVelocity(subLevel, new Vector3d())));
            tag.put("angular_velocity", SableNBTUtils.writeVector(pipeline.getAngularVelocity(subLevel, new Vector3d())));
        }
        CompoundTag plot = new CompoundTag();
        ChunkPos first = subLevel.getPlot().getChunkMin();
        plot.putInt("plot_x", subLevel.getPlot().plotPos.x - (container == null ? 0 : container.getOrigin().x));
        plot.putInt("plot_z", subLevel.getPlot().plotPos.z - (container == null ? 0 : container.getOrigin().y));
        CompoundTag chunks = new CompoundTag();
        BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        if (box.volume() > 0) {
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) {
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) continue;
                String chunkKey = ((pos.getX() >> 4) - first.x) + "," + ((pos.getZ() >> 4) - first.z);
                if (!chunks.contains(chunkKey)) {
                    CompoundTag chunk = new CompoundTag();
                    chunk.put("sections", new CompoundTag());
                    chunk.put("block_entities", new ListTag());
                    chunks.put(chunkKey, chunk);
                }
                CompoundTag chunk = chunks.getCompound(chunkKey);
                String sectionKey = String.valueOf((pos.getY() >> 4) - level.getMinSection());
                CompoundTag sections = chunk.getCompound("sections");
                if (!sections.contains(sectionKey)) {
                    CompoundTag section = new CompoundTag();
                    section.put("blocks", new ListTag());
                    sections.put(sectionKey, section);
                }
                CompoundTag block = new CompoundTag();
                block.putInt("x", pos.getX() & 15);
                block.putInt("y", pos.getY() & 15);
                block.putInt("z", pos.getZ() & 15);
                block.put("state", NbtUtils.writeBlockState(state));
                sections.getCompound(sectionKey).getList("blocks", Tag.TAG_COMPOUND).add(block);
                BlockEntity be = level.getBlockEntity(pos);
                if (be != null) {
                    CompoundTag beTag = be.saveWithoutMetadata(level.registryAccess());
                    beTag.putInt("x", pos.getX());
                    beTag.putInt("y", pos.getY());
                    beTag.putInt("z", pos.getZ());
                    chunk.getList("block_entities", Tag.TAG_COMPOUND).add(beTag);
                }
            }
        }
        plot.put("chunks", chunks);
        tag.put("plot", plot);
        return fromData(tag);
    }

    public static SubLevelData fromData(CompoundTag tag) {
        CompoundTag b = tag.getCompound("bounds");
        BoundingBox3d bounds = new BoundingBox3d(b.getDouble("min_x"), b.getDouble("min_y"), b.getDouble("min_z"),
                b.getDouble("max_x"), b.getDouble("max_y"), b.getDouble("max_z"));
        return new SubLevelData(tag.getUUID("uuid"), SableNBTUtils.readPose3d(tag.getCompound("pose")), bounds, tag);
    }

    /** Makes the sub-level again from its tag, in its stored grid slot when free; null when the grid is full. */
    @Nullable
    public static ServerSubLevel fullyLoad(ServerLevel level, SubLevelData data) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null || container.getSubLevel(data.uuid()) != null) return null;
        CompoundTag tag = data.fullTag();
        CompoundTag plotTag = tag.getCompound("plot");
        UUID id = data.uuid();
        ServerSubLevel subLevel = container.allocateSubLevel(id, plotTag.getInt("plot_x"), plotTag.getInt("plot_z"),
                SableNBTUtils.readPose3d(tag.getCompound("pose")));
        if (subLevel == null) return null;
        subLevel.getUserDataTag().merge(tag.getCompound("user_data"));
        ChunkPos first = subLevel.getPlot().getChunkMin();
        CompoundTag chunks = plotTag.getCompound("chunks");
        for (String chunkKey : chunks.getAllKeys()) {
            String[] parts = chunkKey.split(",");
            int chunkX = first.x + Integer.parseInt(parts[0]), chunkZ = first.z + Integer.parseInt(parts[1]);
            CompoundTag chunk = chunks.getCompound(chunkKey);
            CompoundTag sections = chunk.getCompound("sections");
            for (String sectionKey : sections.getAllKeys()) {
                int baseY = (Integer.parseInt(sectionKey) + level.getMinSection()) << 4;
                ListTag blocks = sections.getCompound(sectionKey).getList("blocks", Tag.TAG_COMPOUND);
                for (int i = 0; i < blocks.size(); i++) {
                    CompoundTag block = blocks.getCompound(i);
                    BlockPos pos = new BlockPos((chunkX << 4) + block.getInt("x"), baseY + block.getInt("y"), (chunkZ << 4) + block.getInt("z"));
                    level.setBlock(pos, NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), block.getCompound("state")), 2);
                    subLevel.getPlot().expandBounds(pos);
                }
            }
            ListTag blockEntities = chunk.getList("block_entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < blockEntities.size(); i++) {
                CompoundTag beTag = blockEntities.getCompound(i);
                BlockPos pos = new BlockPos(beTag.getInt("x"), beTag.getInt("y"), beTag.getInt("z"));
                BlockEntity be = level.getBlockEntity(pos);
                if (be != null) be.loadWithComponents(beTag, level.registryAccess());
            }
        }
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        pipeline.resetVelocity(subLevel);
        if (tag.contains("linear_velocity") || tag.contains("angular_velocity")) {
            pipeline.addLinearAndAngularVelocity(subLevel, SableNBTUtils.readVector(tag.getCompound("linear_velocity")),
                    SableNBTUtils.readVector(tag.getCompound("angular_velocity")));
        }
        return subLevel;
    }

    private static CompoundTag writeBounds(BoundingBox3dc box) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("min_x", box.minX());
        tag.putDouble("min_y", box.minY());
        tag.putDouble("min_z", box.minZ());
        tag.putDouble("max_x", box.maxX());
        tag.putDouble("max_y", box.maxY());
        tag.putDouble("max_z", box.maxZ());
        return tag;
    }
}
