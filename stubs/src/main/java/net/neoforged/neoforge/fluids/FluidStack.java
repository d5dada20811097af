// Stand-in for NeoForge: net.neoforged.neoforge.fluids.FluidStack.
package net.neoforged.neoforge.fluids;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * An amount (millibuckets) of one fluid, with data components. Empty when the amount is not
 * positive or the fluid is empty.
 */
public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(null, 0);

    private final Fluid fluid;
    private int amount;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        checkNotEmptyConstant();
        this.amount = amount;
    }

    public void grow(int amount) {
        setAmount(this.amount + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public boolean isEmpty() {
        return this == EMPTY || fluid == null || fluid == Fluids.EMPTY || amount <= 0;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    /** Sets (or, with null, removes) a component; returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        checkNotEmptyConstant();
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    private void checkNotEmptyConstant() {
        if (this == EMPTY) {
            throw new IllegalStateException("Cannot modify the empty FluidStack");
        }
    }

    public FluidStack copy() {
        return copyWithAmount(amount);
    }

    public FluidStack copyWithAmount(int amount) {
        if (isEmpty()) {
            return EMPTY;
        }
        FluidStack copy = new FluidStack(fluid, amount);
        copy.components.putAll(components);
        return copy;
    }

    /** Same fluid and equal components. */
    public static boolean isSameFluidSameComponents(FluidStack first, FluidStack second) {
        return first.getFluid() == second.getFluid() && first.components.equals(second.components);
    }

    /** Writes {id, amount, components}; an empty stack cannot be written. */
    public Tag save(HolderLookup.Provider provider) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty FluidStack");
        }
        CompoundTag tag = new CompoundTag();
        // The provider is ignored, and components go through plain NbtOps rather than
        // registry-aware ops as in NeoForge, so a component whose codec needs registry lookups
        // fails to encode and is silently left out.
        tag.putString("id", BuiltInRegistries.FLUID.getKey(fluid).toString());
        tag.putInt("amount", amount);
        CompoundTag saved = new CompoundTag();
        Registry<DataComponentType<?>> types = componentTypes();
        components.forEach((type, value) -> {
            ResourceLocation typeId = types == null ? null : types.getKey(type);
            if (typeId != null && type.codec() != null) {
                encode(type, value).ifPresent(encoded -> saved.put(typeId.toString(), encoded));
            }
        });
        if (!saved.isEmpty()) {
            tag.put("components", saved);
        }
        return tag;
    }

    /** Like save, but an empty stack gives an empty tag. */
    public Tag saveOptional(HolderLookup.Provider provider) {
        return isEmpty() ? new CompoundTag() : save(provider);
    }

    /** Reads what saveOptional wrote; an empty tag, unknown fluid or bad id gives EMPTY. */
    public static FluidStack parseOptional(HolderLookup.Provider provider, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (tag.isEmpty() || id == null || !BuiltInRegistries.FLUID.containsKey(id)) {
            return EMPTY;
        }
        // The provider is ignored here as in save, so component values that need registry lookups
        // are dropped rather than read back.
        FluidStack stack = new FluidStack(BuiltInRegistries.FLUID.get(id), tag.getInt("amount"));
        CompoundTag saved = tag.getCompound("components");
        Registry<DataComponentType<?>> types = componentTypes();
        for (String key : saved.getAllKeys()) {
            ResourceLocation typeId = ResourceLocation.tryParse(key);
            DataComponentType<?> type = typeId == null || types == null ? null : types.get(typeId);
            if (type != null && type.codec() != null) {
                type.codec().parse(NbtOps.INSTANCE, saved.get(key)).result().ifPresent(value -> stack.components.put(type, value));
            }
        }
        return stack;
    }

    @SuppressWarnings("unchecked")
    private static <T> java.util.Optional<Tag> encode(DataComponentType<T> type, Object value) {
        return type.codec().encodeStart(NbtOps.INSTANCE, (T) value).result();
    }

    @SuppressWarnings("unchecked")
    private static Registry<DataComponentType<?>> componentTypes() {
        return (Registry<DataComponentType<?>>) BuiltInRegistries.REGISTRY.get(ResourceLocation.withDefaultNamespace("data_component_type"));
    }

    @Override
    public String toString() {
        return getAmount() + " mB " + (isEmpty() ? "empty" : BuiltInRegistries.FLUID.getKey(fluid));
    }
}
