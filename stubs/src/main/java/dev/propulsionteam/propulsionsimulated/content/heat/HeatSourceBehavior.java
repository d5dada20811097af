// Stand-in for Propulsion: dev.propulsionteam.propulsionsimulated.content.heat.HeatSourceBehavior, a block entity's heat buffer.
package dev.propulsionteam.propulsionsimulated.content.heat;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public class HeatSourceBehavior extends BlockEntityBehaviour {
    public static final BehaviourType<HeatSourceBehavior> TYPE = new BehaviourType<>("heat_source");

    private final float capacity;
    private final float production;
    private float stored;

    private final IHeatSource source = new IHeatSource() {
        @Override
        public float getHeatStored() {
            return HeatSourceBehavior.this.stored;
        }

        @Override
        public void generateHeat(float amount) {
            HeatSourceBehavior.this.stored = Math.min(HeatSourceBehavior.this.capacity, HeatSourceBehavior.this.stored + Math.max(0, amount));
        }

        @Override
        public float extractHeat(float amount, boolean simulate) {
            float taken = Math.min(HeatSourceBehavior.this.stored, Math.max(0, amount));
            if (!simulate) HeatSourceBehavior.this.stored -= taken;
            return taken;
        }

        @Override
        public float getExpectedHeatProduction() {
            return HeatSourceBehavior.this.production;
        }
    };

    public HeatSourceBehavior(SmartBlockEntity be, float capacity, float production) {
        super(be);
        this.capacity = capacity;
        this.production = production;
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public IHeatSource getHeatSource() {
        return this.source;
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        nbt.putFloat("HeatStored", this.stored);
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
        this.stored = nbt.getFloat("HeatStored");
    }
}
