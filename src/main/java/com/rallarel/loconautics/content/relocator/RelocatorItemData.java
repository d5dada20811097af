package com.rallarel.loconautics.content.relocator;

import com.rallarel.loconautics.registry.LoconauticsRegistries;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

import org.jetbrains.annotations.Nullable;

/**
 * The kinds of data a relocator item can carry, all packed into the item's
 * {@link DataComponents#CUSTOM_DATA} tag.
 *
 * <p>Consist items carry the train's full carriage order, carriage items carry
 * one carriage, and stored items carry captured carriage structures. They are
 * distinguished by the stored {@link #KEY_TYPE}; a tag without it is not read
 * as relocator data at all.
 */
public final class RelocatorItemData {

    /** Item carries the train's full carriage order. */
    public static final String TYPE_CONSIST = "CONSIST";
    /** Item carries a single carriage of that train. */
    public static final String TYPE_CARRIAGE = "CARRIAGE";
    /** Item carries stored carriage structure NBT. */
    public static final String TYPE_STORED = "STORED";

    /**
     * These keys are persisted on item stacks; renaming one makes existing items unreadable under
     * that key.
     */
    private static final String KEY_TYPE = "RelocatorType";
    private static final String KEY_TRAIN = "TrainId";
    private static final String KEY_NAME = "TrainName";
    private static final String KEY_CONSIST = "ConsistOrder";
    private static final String KEY_CARRIAGE = "CarriageId";
    private static final String KEY_LABEL = "CarriageLabel";
    private static final String KEY_STRUCTURES = "Structures";
    private static final String KEY_SPAN = "Span";

    private RelocatorItemData() {}

    /** Creates a consist item from the given carriage order. */
    public static ItemStack forConsist(UUID trainId, @Nullable String trainName, List<UUID> order) {
        CompoundTag tag = base(TYPE_CONSIST, trainId, trainName);
        ListTag list = new ListTag();
        // Stored as strings; consistOrder parses them back in the same order.
        for (UUID id : order) list.add(StringTag.valueOf(id.toString()));
        tag.put(KEY_CONSIST, list);
        // For three carriages the lore reads "3 carriage(s)".
        return build(tag, trainName, order.size() + " carriage(s)");
    }

    /** Creates a carriage item for one carriage of the given train. */
    public static ItemStack forCarriage(UUID trainId, @Nullable String trainName, UUID subLevelId, String label) {
        CompoundTag tag = base(TYPE_CARRIAGE, trainId, trainName);
        tag.putUUID(KEY_CARRIAGE, subLevelId);
        tag.putString(KEY_LABEL, label);
        return build(tag, trainName, "carriage " + label);
    }

    /** Creates a stored-train item from the given structure payloads and span. */
    public static ItemStack forStored(UUID trainId, @Nullable String trainName, List<CompoundTag> structures, double span) {
        CompoundTag tag = base(TYPE_STORED, trainId, trainName);
        ListTag list = new ListTag();
        list.addAll(structures);
        tag.put(KEY_STRUCTURES, list);
        tag.putDouble(KEY_SPAN, span);
        return build(tag, trainName, structures.size() + " carriage(s), right click a track to place");
    }

    private static CompoundTag base(String type, UUID trainId, @Nullable String trainName) {
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY_TYPE, type);
        tag.putUUID(KEY_TRAIN, trainId);
        // Blank names are not stored, so name() returns null for them and build() falls back to
        // "Stored Train".
        if (trainName != null && !trainName.isBlank()) tag.putString(KEY_NAME, trainName);
        return tag;
    }

    private static ItemStack build(CompoundTag tag, @Nullable String trainName, String subtitle) {
        ItemStack stack = new ItemStack(LoconauticsRegistries.CREATIVE_TRAIN_RELOCATOR.get());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        // Custom names render italic by default; the explicit italic false removes that.
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal(trainName != null && !trainName.isBlank() ? trainName : "Stored Train")
                        .withStyle(ChatFormatting.AQUA)
                        .withStyle(Style.EMPTY.withItalic(false)));
        stack.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal(subtitle).withStyle(ChatFormatting.GRAY))));
        return stack;
    }

    /** Reads the backing tag off a stack, or {@code null} if it carries none. */
    @Nullable
    public static CompoundTag read(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) return null;
        // copyTag returns a copy, so edits to the returned tag don't reach the stack unless
        // CUSTOM_DATA is set again.
        CompoundTag tag = customData.copyTag();
        // A tag without KEY_TYPE is not relocator data.
        return tag.contains(KEY_TYPE) ? tag : null;
    }

    public static boolean isStored(CompoundTag tag) {
        // A missing type reads as an empty string, so this is false for any non-stored tag.
        return TYPE_STORED.equals(tag.getString(KEY_TYPE));
    }

    public static List<CompoundTag> structures(CompoundTag tag) {
        List<CompoundTag> out = new ArrayList<>();
        // A missing key or a list of another element type yields an empty list, so the result is
        // then empty.
        ListTag list = tag.getList(KEY_STRUCTURES, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) out.add(list.getCompound(i));
        return out;
    }

    public static double span(CompoundTag tag) {
        // 0 when no span is stored, as on consist and carriage items.
        return tag.getDouble(KEY_SPAN);
    }

    /** {@code true} for a consist item. */
    public static boolean isConsist(CompoundTag tag) {
        return TYPE_CONSIST.equals(tag.getString(KEY_TYPE));
    }

    @Nullable
    public static UUID trainId(CompoundTag tag) {
        // Null when the key is missing or not stored as a UUID.
        return tag.hasUUID(KEY_TRAIN) ? tag.getUUID(KEY_TRAIN) : null;
    }

    /** The carriage UUID, or {@code null} if absent. Carriage items only. */
    @Nullable
    public static UUID carriageId(CompoundTag tag) {
        return tag.hasUUID(KEY_CARRIAGE) ? tag.getUUID(KEY_CARRIAGE) : null;
    }

    /** The carried train's name, or {@code null} when unnamed. */
    @Nullable
    public static String name(CompoundTag tag) {
        // Distinguishes an absent name from a stored one; names are written only when non-blank.
        return tag.contains(KEY_NAME) ? tag.getString(KEY_NAME) : null;
    }

    /** Carriage label, or empty for items without one. */
    public static String label(CompoundTag tag) {
        return tag.getString(KEY_LABEL);
    }

    /** The stored carriage order (empty for non-consist items); malformed ids are skipped. */
    public static List<UUID> consistOrder(CompoundTag tag) {
        List<UUID> out = new ArrayList<>();
        ListTag list = tag.getList(KEY_CONSIST, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            // Malformed entries are dropped, so the result can be shorter than the stored list;
            // order is kept.
            try { out.add(UUID.fromString(list.getString(i))); } catch (IllegalArgumentException ignored) {}
        }
        return out;
    }
}
