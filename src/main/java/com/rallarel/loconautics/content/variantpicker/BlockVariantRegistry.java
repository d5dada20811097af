/*
 * Turns datapack-loaded variant families into a list of families, each a list of VariantType, plus
 * a reverse index from each block to its family, type, color and material position. rebuild clears
 * both tables and registers every loaded family in order, so family indices follow the datapack
 * order. Unresolved blocks are dropped, and types with no usable color are skipped. Families
 * longer than MAX_TYPES are split into consecutive families.
 */
package com.rallarel.loconautics.content.variantpicker;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.variantpicker.data.LoadedVariantFamily;
import com.rallarel.loconautics.foundation.ColorOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModList;

public final class BlockVariantRegistry {
    public static final int COLOR_COUNT = ColorOrder.COUNT;
    /** 颜色数组中"无色"槽位的常量索引。 */
    public static final int COLORLESS_INDEX = 16;
    /** 每族的类型数上限，超出时自动分卷。 */
    public static final int MAX_TYPES = 16;
    /** 每类型可声明的 wrapping 材质槽数上限。 */
    public static final int MAX_WRAPPINGS = 8;

    /** 变体类型的成品方块数据，用于运行期 UI。 */
    public record VariantType(String translationKey, Block[] colorVariants, Block[][] wrapped, int materialCount) {
        /**
         * Returns null for an index outside the color array.
         */
        public Block at(int colorIndex) {
            if (colorIndex >= 0 && colorIndex < colorVariants.length) return colorVariants[colorIndex];
            return null;
        }

        /** 是否有 wrapping 材质可选。 */
        public boolean hasWrappings() {
            return materialCount > 0 && wrapped != null;
        }

        /** 取 wrapped[color][slot]；color 或 slot 越界返回 null。 */
        public Block wrappedAt(int colorIndex, int materialIndex) {
            if (!hasWrappings()) return null;
            if (colorIndex < 0 || colorIndex >= wrapped.length) return null;
            Block[] row = wrapped[colorIndex];
            if (row == null || materialIndex < 0 || materialIndex >= row.length) return null;
            return row[materialIndex];
        }
    }

    /**
     * material is -1 for a plain colored block and the wrapping slot index for a wrapped block.
     */
    public record Location(int family, int type, int color, int material) {}

    /**
     * A family's position in this list is the family value stored in Location.
     */
    private static final List<List<VariantType>> FAMILIES = new ArrayList<>();
    private static final Map<Block, Location> INDEX = new HashMap<>();

    private BlockVariantRegistry() {}

    /** 用数据包重新构建所有变体族。 */
    public static synchronized void rebuild(List<LoadedVariantFamily> datapack) {
        FAMILIES.clear();
        INDEX.clear();
        for (LoadedVariantFamily fam : datapack) registerLoaded(fam);
    }

    private static void registerLoaded(LoadedVariantFamily fam) {
        List<VariantType> types = new ArrayList<>();
        for (LoadedVariantFamily.Type lt : fam.types()) {
            Block[] colors = new Block[COLOR_COUNT];
            boolean anyColor = false;
            for (Map.Entry<Integer, ResourceLocation> e : lt.colors().entrySet()) {
                // A missing block is skipped silently when its namespace's mod is not loaded, and
                // skipped with a warning otherwise.
                Block b = BuiltInRegistries.BLOCK.getOptional(e.getValue()).orElse(null);
                if (b == null) {
                    if (!ModList.get().isLoaded(e.getValue().getNamespace())) continue;
                    LoconauticsConstants.LOGGER.warn("[VariantPicker] block {} is not registered, skipped", e.getValue());
                    continue;
                }
                // Color keys outside 0 to COLOR_COUNT-1 are ignored.
                if (e.getKey() >= 0 && e.getKey() < COLOR_COUNT) {
                    colors[e.getKey()] = b;
                    anyColor = true;
                }
            }
            // A type with no resolved color is dropped together with all of its wrappings.
            if (!anyColor) continue;
            int matCount = lt.materials().size();
            // Wrapped entries with bad keys or unresolved blocks are left null without any
            // warning.
            Block[][] wrapped = (matCount > 0) ? new Block[COLOR_COUNT][matCount] : null;
            if (wrapped != null) {
                for (Map.Entry<Integer, Map<Integer, ResourceLocation>> ce : lt.wrapped().entrySet()) {
                    if (ce.getKey() < 0 || ce.getKey() >= COLOR_COUNT) continue;
                    for (Map.Entry<Integer, ResourceLocation> me : ce.getValue().entrySet()) {
                        Block b = BuiltInRegistries.BLOCK.getOptional(me.getValue()).orElse(null);
                        if (b == null || me.getKey() < 0 || me.getKey() >= matCount) continue;
                        wrapped[ce.getKey()][me.getKey()] = b;
                    }
                }
            }
            types.add(new VariantType(lt.name(), colors, wrapped, matCount));
        }

        // 超过 MAX_TYPES 自动分卷：按顺序切块，每块独立成一卷（族）
        for (int i = 0; i < types.size(); i += MAX_TYPES) {
            registerFamily(types.subList(i, Math.min(i + MAX_TYPES, types.size())));
        }
    }

    private static void registerFamily(List<VariantType> types) {
        if (types.isEmpty()) return;
        int familyIdx = FAMILIES.size();
        // Stores an unmodifiable copy of the list, so later changes to the list passed in are not
        // seen. The VariantType arrays inside it are not copied.
        FAMILIES.add(List.copyOf(types));
        for (int t = 0; t < types.size(); t++) {
            VariantType type = types.get(t);
            Block[] colors = type.colorVariants();
            for (int c = 0; c < colors.length; c++) {
                // putIfAbsent keeps the first location registered, so a block listed more than
                // once resolves to its earliest position.
                if (colors[c] != null) INDEX.putIfAbsent(colors[c], new Location(familyIdx, t, c, -1));
                // wrapped slot 都登记为独立 Location，末键 slot
                for (int m = 0; m < type.materialCount(); m++) {
                    Block w = type.wrappedAt(c, m);
                    if (w != null) INDEX.putIfAbsent(w, new Location(familyIdx, t, c, m));
                }
            }
        }
    }

    public static Location locate(Block block) {
        return INDEX.get(block);
    }

    public static List<VariantType> family(int index) {
        return FAMILIES.get(index);
    }

    /** 该族是否含「需要颜色选择」的类型（多变体或带 wrapping）。 */
    public static boolean hasColorChoice(int familyIndex) {
        // Returns true as soon as any type has more than one color or has wrappings.
        for (VariantType type : FAMILIES.get(familyIndex)) {
            int count = 0;
            for (Block b : type.colorVariants()) if (b != null) count++;
            if (count > 1 || type.hasWrappings()) return true;
        }
        return false;
    }

    public static boolean isKnownVariant(Block block) {
        return INDEX.containsKey(block);
    }
}
