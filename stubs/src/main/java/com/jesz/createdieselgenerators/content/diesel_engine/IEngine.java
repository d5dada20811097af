// Stand-in for Create: Diesel Generators: com.jesz.createdieselgenerators.content.diesel_engine.IEngine, an engine that burns fuel from its tank.
package com.jesz.createdieselgenerators.content.diesel_engine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public interface IEngine {
    /** The engine's tank and throttle. */
    Fuel fuel();

    default FluidTank getTank() {
        return fuel().tank;
    }

    /** Fuel burnt each tick at full throttle, in mB. */
    default float getCachedBurnRate() {
        return fuel().burnRate;
    }

    /** The share of the burn rate burnt this tick: the throttle while fuel lasts, else none. */
    default float getFuelThrottle() {
        return fuel().fuelThrottle();
    }

    /** The throttle asked for, from 0 to 1. */
    default float getThrottle() {
        return fuel().throttle;
    }

    /**
     * The tank and throttle the engines share: the throttle follows the redstone signal, and each
     * tick the engine burns its share of the burn rate while fuel lasts.
     */
    final class Fuel {
        public final FluidTank tank;
        public final float burnRate;
        public float throttle;
        private boolean burning;

        public Fuel(int capacity, float burnRate) {
            this.tank = new FluidTank(capacity);
            this.burnRate = burnRate;
        }

        /** Returns whether the engine started or stopped burning. */
        public boolean tick(Level level, BlockPos pos) {
            this.throttle = level.getBestNeighborSignal(pos) / 15f;
            int burn = (int) Math.ceil(this.burnRate * this.throttle);
            boolean was = this.burning;
            this.burning = burn > 0 && this.tank.getFluidAmount() >= burn;
            if (this.burning) {
                this.tank.drain(burn, IFluidHandler.FluidAction.EXECUTE);
            }
            return was != this.burning;
        }

        public float fuelThrottle() {
            return this.burning ? this.throttle : 0;
        }

        public void write(CompoundTag tag, HolderLookup.Provider registries) {
            tag.put("Tank", this.tank.writeToNBT(registries, new CompoundTag()));
        }

        public void read(CompoundTag tag, HolderLookup.Provider registries) {
            this.tank.readFromNBT(registries, tag.getCompound("Tank"));
        }
    }
}
