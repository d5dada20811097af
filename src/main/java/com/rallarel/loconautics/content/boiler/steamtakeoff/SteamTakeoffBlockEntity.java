/*
 * A kinetic generator whose speed and stress capacity are set from outside: a supplier calls
 * supply every tick, and the block feeds those values to Create's network through
 * getGeneratedSpeed and calculateAddedStressCapacity. On the server, tick counts the ticks since
 * the last supply and calls cut once SUPPLY_TIMEOUT is reached, which drops both values to zero.
 * The regulator value is clamped to 0..1, saved and synced, and shown in the goggle tooltip
 * alongside the rpm. The network load ratio and overload flag come from the inherited stress and
 * capacity fields.
 */
package com.rallarel.loconautics.content.boiler.steamtakeoff;

import com.rallarel.loconautics.foundation.LoconauticsLang;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SteamTakeoffBlockEntity extends GeneratingKineticBlockEntity {

    private float rpm;
    private float suPerRpm;
    // 0..1, mostrado no tooltip como porcentagem
    private float regulator = 1F;

    // Estado de alimentacao: o fornecedor chama supply a cada tick;
    // se parar por SUPPLY_TIMEOUT ticks, derruba para zero
    public static final int SUPPLY_TIMEOUT = 60;
    /**
     * Starts at the timeout, and read never restores it. A block that loads with rpm above zero is
     * cut on its first server tick unless supply is called first.
     */
    private int sinceSupplied = SUPPLY_TIMEOUT;

    public SteamTakeoffBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // chamado pelo fornecedor a cada tick
    public void supply(float rpm, float suPerRpm) {
        // The counter is reset before the equality check, so a supplier that keeps sending the
        // same values still keeps the block alive.
        this.sinceSupplied = 0;
        rpm = Math.max(0F, rpm);
        // Unchanged values skip updateGeneratedRotation, so a steady supply does not make the
        // network recalculate every tick.
        if (rpm == this.rpm && suPerRpm == this.suPerRpm)
            return;
        this.rpm = rpm;
        this.suPerRpm = suPerRpm;
        updateGeneratedRotation();
    }

    // zera rotacao e capacidade quando a fonte de pressao some
    public void cut() {
        // Repeated cut calls on an idle block do not notify the network again.
        boolean wasActive = rpm != 0 || suPerRpm != 0;
        rpm = 0;
        suPerRpm = 0;
        sinceSupplied = SUPPLY_TIMEOUT;
        if (wasActive)
            updateGeneratedRotation();
    }

    @Override
    public void tick() {
        super.tick();
        // Counting happens only on the server and only while rpm is above zero. If supply arrives
        // at tick 0, the counter reaches 60 on the 60th tick without supply, and cut runs.
        if (level == null || level.isClientSide || rpm <= 0) return;

        sinceSupplied++;
        if (sinceSupplied >= SUPPLY_TIMEOUT)
            cut();
    }

    public float regulator() {
        return regulator;
    }

    public void setRegulator(float value) {
        // Out-of-range input is clamped, so 1.5 becomes 1 and -0.2 becomes 0. A change smaller
        // than 0.001 is dropped without saving or syncing.
        value = Math.max(0F, Math.min(1F, value));
        if (Math.abs(value - regulator) < 1e-3F)
            return;
        regulator = value;
        setChanged();
        sendData();
    }

    // rpm recebido do fornecedor, sem o sentido do eixo
    public float getRpm() {
        return rpm;
    }

    // [0..1] carga da rede; 0 sem capacidade ou sem estresse
    public float networkStressRatio() {
        // Guards the division. Stress 300 on capacity 200 gives 1.5, which is capped to 1.
        if (capacity <= 0 || stress <= 0) return 0;
        return Math.min(1F, stress / capacity);
    }

    // rede sobrecarregada
    public boolean networkOverstressed() {
        return capacity > 0 && stress > capacity;
    }

    @Override
    public float getGeneratedSpeed() {
        if (rpm <= 0)
            return 0;
        // Always uses the positive direction of the block's AXIS, so the output sign does not
        // depend on where the supplier sits.
        Direction along = Direction.get(Direction.AxisDirection.POSITIVE,
                getBlockState().getValue(SteamTakeoffBlock.AXIS));
        return convertToDirection(rpm, along);
    }

    public float calculateAddedStressCapacity() {
        // Also stores the value in the inherited lastCapacityProvided field, besides returning it.
        lastCapacityProvided = suPerRpm;
        return suPerRpm;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        LoconauticsLang.translate("gui.goggles.takeoff_stats").forGoggles(tooltip);
        LoconauticsLang.translate("gui.goggles.takeoff_pressure").style(ChatFormatting.GRAY).forGoggles(tooltip);
        LoconauticsLang.number(rpm).style(rpm > 0 ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY)
                .forGoggles(tooltip, 1);
        LoconauticsLang.translate("gui.goggles.takeoff_regulator").style(ChatFormatting.GRAY).forGoggles(tooltip);
        // Rounded to a whole percent, so 0.456 shows as 46%.
        LoconauticsLang.builder().text(Math.round(regulator * 100) + "%")
                .style(regulator > 0 ? ChatFormatting.GOLD : ChatFormatting.RED).forGoggles(tooltip, 1);
        return super.addToGoggleTooltip(tooltip, isPlayerSneaking);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putFloat("Rpm", rpm);
        tag.putFloat("Capacity", suPerRpm);
        tag.putFloat("Regulator", regulator);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        rpm = tag.getFloat("Rpm");
        suPerRpm = tag.getFloat("Capacity");
        // Saves without a Regulator key load at full open (1).
        regulator = tag.contains("Regulator") ? tag.getFloat("Regulator") : 1F;
    }
}
