// Stand-in for Propulsion: dev.propulsionteam.propulsionsimulated.content.heat.burners.liquid.LiquidBurnerBlockEntity, a burner fed from its fuel tank.
package dev.propulsionteam.propulsionsimulated.content.heat.burners.liquid;

import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.propulsionteam.propulsionsimulated.content.heat.burners.AbstractBurnerBlock;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/** When a portion of fuel burns out the next is taken from the tank; the block's heat shows whether it burns. */
public class LiquidBurnerBlockEntity extends SmartBlockEntity {
    private static final int PORTION_MB = 100;
    private static final int PORTION_TICKS = 1200;

    private final FluidTank tank = new FluidTank(4000);
    private int burnTime;

    public LiquidBurnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level == null || this.level.isClientSide) {
            return;
        }
        if (this.burnTime > 0) {
            this.burnTime--;
        } else if (this.tank.getFluidAmount() >= PORTION_MB) {
            this.tank.drain(PORTION_MB, IFluidHandler.FluidAction.EXECUTE);
            this.burnTime = PORTION_TICKS;
        }
        BlazeBurnerBlock.HeatLevel heat = this.burnTime > 0 ? BlazeBurnerBlock.HeatLevel.KINDLED : BlazeBurnerBlock.HeatLevel.NONE;
        if (getBlockState().getValue(AbstractBurnerBlock.HEAT) != heat) {
            this.level.setBlockAndUpdate(this.worldPosition, getBlockState().setValue(AbstractBurnerBlock.HEAT, heat));
        }
    }

    public IFluidHandler getPrimaryFluidHandler() {
        return this.tank;
    }

    /** Ticks the portion burning now still lasts. */
    public int getBurnTime() {
        return this.burnTime;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("Tank", this.tank.writeToNBT(registries, new CompoundTag()));
        tag.putInt("BurnTime", this.burnTime);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        this.tank.readFromNBT(registries, tag.getCompound("Tank"));
        this.burnTime = tag.getInt("BurnTime");
    }
}
