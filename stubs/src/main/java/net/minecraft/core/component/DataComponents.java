// Stand-in for Minecraft: net.minecraft.core.component.DataComponents, the vanilla item data kinds, registered with the codecs that save them in NBT.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemLore;

public final class DataComponents {
    /** Custom data as the compound tag itself; it is only stored as NBT. */
    private static final Codec<CustomData> CUSTOM_DATA_CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CustomData input) {
            // Only NbtOps can encode this, where Minecraft's custom data codec converts the tag
            // for any format, JSON included.
            return ops == NbtOps.INSTANCE ? DataResult.success((T) input.copyTag()) : DataResult.error(() -> "Custom data is only stored as NBT");
        }

        @Override
        public <T> DataResult<CustomData> parse(DynamicOps<T> ops, T input) {
            return input instanceof CompoundTag tag ? DataResult.success(CustomData.of(tag)) : DataResult.error(() -> "Not a compound tag: " + input);
        }
    };
    /** Text as its JSON string. */
    private static final Codec<Component> COMPONENT_CODEC = Codec.STRING.xmap(
        json -> Component.Serializer.fromJson(json, null), component -> Component.Serializer.toJson(component, null));

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", DataComponentType.<CustomData>builder().persistent(CUSTOM_DATA_CODEC));
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data", DataComponentType.<CustomData>builder().persistent(CUSTOM_DATA_CODEC));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", DataComponentType.<Component>builder().persistent(COMPONENT_CODEC));
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override", DataComponentType.<Boolean>builder().persistent(Codec.BOOL));
    /**
     * There is no line limit here, where Minecraft's lore codec rejects more than 256 lines.
     */
    public static final DataComponentType<ItemLore> LORE = register("lore", DataComponentType.<ItemLore>builder().persistent(COMPONENT_CODEC.listOf().xmap(ItemLore::new, ItemLore::lines)));
    /**
     * No codec is given, so potion contents are not saved in this stub, where Minecraft registers
     * them as persistent.
     */
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", DataComponentType.<PotionContents>builder());
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = register("custom_model_data", DataComponentType.<CustomModelData>builder().persistent(Codec.INT.xmap(CustomModelData::new, CustomModelData::value)));

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, DataComponentType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build());
    }

    /** Makes sure the vanilla kinds are in the registry. */
    public static DataComponentType<?> bootstrap(Registry<DataComponentType<?>> registry) {
        return CUSTOM_DATA;
    }
}
