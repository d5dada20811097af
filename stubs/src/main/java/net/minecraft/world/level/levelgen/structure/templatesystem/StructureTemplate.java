// Stand-in for Minecraft: net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/**
 * A captured box of blocks (with block entity data) that can be saved, loaded and placed again,
 * turned and mirrored. Entities are not captured.
 */
public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() {
        return size;
    }

    /** Captures the box from origin of the given size; blocks of the ignored kind are left out. */
    public void fillFromWorld(Level level, BlockPos origin, Vec3i size, boolean withEntities, @Nullable Block toIgnore) {
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) {
            return;
        }
        // The withEntities flag is ignored here and no entities are captured, whereas Minecraft's
        // template captures them when the flag is true.
        blocks.clear();
        this.size = size;
        BlockPos far = origin.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1);
        for (BlockPos pos : BlockPos.betweenClosed(origin, far)) {
            BlockState state = level.getBlockState(pos);
            if (toIgnore != null && state.is(toIgnore)) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(pos);
            CompoundTag nbt = null;
            if (blockEntity != null) {
                nbt = blockEntity.saveWithoutMetadata(level.registryAccess());
                BlockEntity.addEntityType(nbt, blockEntity.getType());
            }
            blocks.add(new StructureBlockInfo(pos.subtract(origin), state, nbt));
        }
    }

    /** Where a template-relative position lands after the settings' mirror and rotation about the pivot. */
    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
    }

    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        boolean mirrored = true;
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> mirrored = false;
        }
        int px = pivot.getX();
        int pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> mirrored ? new BlockPos(x, y, z) : pos;
        };
    }

    /** The blocks of the given kind, at their placed positions (offset plus transform), turned. */
    public List<StructureBlockInfo> filterBlocks(BlockPos offset, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (info.state().is(block)) {
                out.add(new StructureBlockInfo(calculateRelativePosition(settings, info.pos()).offset(offset),
                        info.state().mirror(settings.getMirror()).rotate(settings.getRotation()), info.nbt()));
            }
        }
        return out;
    }

    /** Sets every block at its placed position and loads the block entity data; false when there is nothing to place. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        // The pivot and random arguments are ignored here, and no processors, waterlogging or
        // entities are applied, all of which Minecraft's placement does.
        if (blocks.isEmpty()) {
            return false;
        }
        for (StructureBlockInfo info : blocks) {
            BlockPos at = calculateRelativePosition(settings, info.pos()).offset(pos);
            BlockState state = info.state().mirror(settings.getMirror()).rotate(settings.getRotation());
            level.setBlock(at, state, flags);
            if (info.nbt() != null) {
                BlockEntity blockEntity = level.getBlockEntity(at);
                if (blockEntity != null) {
                    blockEntity.loadWithComponents(info.nbt(), level.registryAccess());
                    blockEntity.setChanged();
                }
            }
        }
        return true;
    }

    /** Writes size, palette and blocks as the vanilla structure file lays them out. */
    public CompoundTag save(CompoundTag tag) {
        // No DataVersion is written here, unlike Minecraft's save, and the entities list is always
        // empty.
        Map<BlockState, Integer> palette = new LinkedHashMap<>();
        ListTag blockList = new ListTag();
        for (StructureBlockInfo info : blocks) {
            int index = palette.computeIfAbsent(info.state(), s -> palette.size());
            CompoundTag entry = new CompoundTag();
            entry.put("pos", intList(info.pos().getX(), info.pos().getY(), info.pos().getZ()));
            entry.putInt("state", index);
            if (info.nbt() != null) {
                entry.put("nbt", info.nbt().copy());
            }
            blockList.add(entry);
        }
        ListTag paletteList = new ListTag();
        palette.keySet().forEach(state -> paletteList.add(NbtUtils.writeBlockState(state)));
        tag.put("size", intList(size.getX(), size.getY(), size.getZ()));
        tag.put("palette", paletteList);
        tag.put("blocks", blockList);
        tag.put("entities", new ListTag());
        return tag;
    }

    public void load(HolderGetter<Block> blockLookup, CompoundTag tag) {
        blocks.clear();
        ListTag sizeList = tag.getList("size", Tag.TAG_INT);
        size = new Vec3i(sizeList.getInt(0), sizeList.getInt(1), sizeList.getInt(2));
        // Only the single "palette" list is read here, while Minecraft's load also accepts
        // "palettes"; a file with only "palettes" gets an empty palette here, so its first block
        // fails the palette lookup.
        ListTag paletteList = tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteList.size(); i++) {
            palette.add(NbtUtils.readBlockState(blockLookup, paletteList.getCompound(i)));
        }
        ListTag blockList = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag entry = blockList.getCompound(i);
            ListTag pos = entry.getList("pos", Tag.TAG_INT);
            CompoundTag nbt = entry.contains("nbt") ? entry.getCompound("nbt") : null;
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)),
                    palette.get(entry.getInt("state")), nbt));
        }
    }

    private static ListTag intList(int... values) {
        ListTag list = new ListTag();
        for (int value : values) {
            list.add(IntTag.valueOf(value));
        }
        return list;
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
    }
}
