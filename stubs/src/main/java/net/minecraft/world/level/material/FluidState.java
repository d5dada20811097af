// Stand-in for Minecraft: net.minecraft.world.level.material.FluidState.
package net.minecraft.world.level.material;

import java.util.Objects;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid with an amount from 0 to 8 (8 is a full source). */
public final class FluidState {
    private final Fluid type;
    private final int amount;

    /**
     * This constructor is public here and the state holds a plain amount, whereas Minecraft's
     * states are shared instances carrying properties such as LEVEL and FALLING, compared by
     * identity.
     */
    public FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Fluid getType() {
        return type;
    }

    /** The amount as stored, before the fluid has its say. */
    int storedAmount() {
        return amount;
    }

    public int getAmount() {
        return type.getAmount(this);
    }

    /** How high the fluid stands in its block: a full block when the same fluid is above, else amount / 9. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        return type.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getAmount() / 9.0F;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return type.isSource(this);
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.builtInRegistryHolder().is(tag);
    }

    public BlockState createLegacyBlock() {
        return type.createLegacyState(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FluidState s && s.type == type && s.amount == amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount);
    }

    @Override
    public String toString() {
        return "FluidState{" + type + ", amount=" + amount + "}";
    }
}
