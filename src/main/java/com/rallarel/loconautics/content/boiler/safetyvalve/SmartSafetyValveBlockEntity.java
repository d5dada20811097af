package com.rallarel.loconautics.content.boiler.safetyvalve;

import com.rallarel.loconautics.foundation.LoconauticsLang;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A {@link SafetyValveBlockEntity} that opens once the boiler's pressure passes an adjustable
 * threshold. A valve block can drive that threshold; without one it stays at
 * {@link #AUTO_THRESHOLD}.
 */
public class SmartSafetyValveBlockEntity extends SafetyValveBlockEntity {

    /**
     * Used until a valve drives the threshold, restored when the drive lapses, and used when a
     * saved tag has no threshold.
     */
    public static final float AUTO_THRESHOLD = 0.75f;
    /** At or above this threshold the goggle readout shows it in red. */
    public static final float DANGER_THRESHOLD = 0.9f;
    /**
     * Lower and upper bounds for every threshold. A valve fraction of 0.5 maps to 0.05 + 0.95 *
     * 0.5 = 0.525.
     */
    public static final float MIN_THRESHOLD = 0.05f;
    public static final float MAX_THRESHOLD = 1.0f;

    /** Pressure above the threshold over which the valve goes from shut to fully open. */
    private static final float RAMP_BAND = 0.08f;

    /** Ticks without a valve drive before control returns to auto. */
    private static final int VALVE_GRACE_TICKS = 5;

    /** Pressure fraction above which the valve starts to open. */
    private float threshold = AUTO_THRESHOLD;
    /** Whether a valve drove the threshold within the last VALVE_GRACE_TICKS ticks. */
    private boolean valveDriven;
    /** Game time of the last valve drive. */
    private long lastValveTick = Long.MIN_VALUE;

    public SmartSafetyValveBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected Vec3 mouthDirection() {
        return Vec3.atLowerCornerOf(getBlockState().getValue(SmartSafetyValveBlock.FACING).getNormal());
    }

    @Override
    protected double mouthDistance() {
        // Distance from the block center to the mouth; a raised valve reaches 0.5 further.
        double raised = getBlockState().getValue(SmartSafetyValveBlock.RAISED) ? 0.5 : 0;
        // Evaluates to 0.375, or 0.875 when raised.
        return (0.5 + 0.375 + raised) - 0.5;
    }

    public float threshold() {
        return threshold;
    }

    /** No valve has driven the threshold lately. */
    public boolean isAuto() {
        return !valveDriven;
    }

    /** Whether a valve drove the threshold within the last few ticks. */
    public boolean isValveDriven() {
        return valveDriven;
    }

    /** Whether the threshold is at or above {@link #DANGER_THRESHOLD}. */
    public boolean isDangerous() {
        return threshold >= DANGER_THRESHOLD;
    }

    public static float clampThreshold(float value) {
        return Mth.clamp(value, MIN_THRESHOLD, MAX_THRESHOLD);
    }

    /**
     * Sets the threshold from a driving valve and marks the valve as live.
     *
     * @param fraction 0..1, mapped onto MIN_THRESHOLD..MAX_THRESHOLD
     */
    public void driveFromValve(float fraction) {
        // With no level the time stays as it was, but the mode and threshold are still updated.
        if (level != null) {
            lastValveTick = level.getGameTime();
        }
        // The mode change is synced here because applyThreshold returns early when the value
        // hasn't moved, and would then send nothing.
        if (!valveDriven) {
            valveDriven = true;
            setChanged();
            sendData();
        }
        // A fraction outside 0..1 is clamped by applyThreshold to MIN_THRESHOLD..MAX_THRESHOLD.
        applyThreshold(MIN_THRESHOLD + (MAX_THRESHOLD - MIN_THRESHOLD) * fraction);
    }

    private void applyThreshold(float value) {
        float next = clampThreshold(value);
        // A valve driving the same value each tick would otherwise mark the block changed and send
        // data every tick.
        if (Math.abs(next - this.threshold) < 0.001f) {
            return;
        }
        this.threshold = next;
        setChanged();
        sendData();
    }

    /** Closes the valve unless a valve is driving the threshold. */
    @Override
    protected void releaseOpening() {
        // While a valve drives it, the opening is left to updateFromBoiler instead of being shut
        // here.
        if (!valveDriven) {
            setOpening(0);
        }
    }

    // Called with the boiler's pressure fraction; a redstone signal forces the valve fully open.
    public void updateFromBoiler(float fillFraction) {
        // Expiring first means a lapsed valve's threshold is back at auto before it is compared
        // below.
        expireValve();
        // Redstone overrides the threshold entirely.
        if (level != null && level.hasNeighborSignal(worldPosition)) {
            setOpening(1);
            return;
        }

        // Worked example with threshold 0.75: a fill of 0.79 gives 0.04 / 0.08 = half open, and a
        // fill of 0.83 or more gives fully open.
        float breach = fillFraction - threshold;
        setOpening(breach <= 0 ? 0 : Math.min(1, breach / RAMP_BAND));
    }

    /**
     * Returns to auto and resets the threshold once no valve has driven it for
     * VALVE_GRACE_TICKS ticks.
     */
    private void expireValve() {
        if (!valveDriven || level == null) {
            return;
        }
        // A drive at tick t keeps the valve driven through t + 5. The first update at t + 6 or
        // later expires it.
        if (level.getGameTime() - lastValveTick <= VALVE_GRACE_TICKS) {
            return;
        }
        this.valveDriven = false;
        // Set directly rather than through applyThreshold, so one sync covers both fields.
        this.threshold = AUTO_THRESHOLD;
        setChanged();
        sendData();
    }

    private String modeKey() {
        return valveDriven
            ? "gui.goggles.smart_valve_mode_valve"
            : "gui.goggles.smart_valve_mode_auto";
    }

    // ---- Create goggle overlay ----

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        LoconauticsLang.translate("gui.goggles.smart_valve_stats").forGoggles(tooltip);

        LoconauticsLang.translate("gui.goggles.smart_valve_mode")
            .style(ChatFormatting.GRAY)
            .forGoggles(tooltip);
        LoconauticsLang.translate(modeKey())
            .style(isAuto() ? ChatFormatting.AQUA : ChatFormatting.GOLD)
            .forGoggles(tooltip, 1);

        // Current threshold.
        LoconauticsLang.translate("gui.goggles.smart_valve_threshold")
            .style(ChatFormatting.GRAY)
            .forGoggles(tooltip);
        // Floored, so 0.999 shows as 99%.
        LoconauticsLang.builder()
            .text(Mth.floor(threshold * 100) + "%")
            .style(isDangerous() ? ChatFormatting.RED : ChatFormatting.GOLD)
            .forGoggles(tooltip, 1);

        LoconauticsLang.translate("gui.goggles.safety_valve_opening")
            .style(ChatFormatting.GRAY)
            .forGoggles(tooltip);
        LoconauticsLang.builder()
            .text(Mth.floor(opening() * 100) + "%")
            .style(opening() <= 0 ? ChatFormatting.DARK_GRAY : ChatFormatting.GOLD)
            .forGoggles(tooltip, 1);

        return true;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putFloat("Threshold", threshold);
        tag.putBoolean("ValveDriven", valveDriven);
    }

    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        super.writeSafe(tag, registries);
        tag.putFloat("Threshold", threshold);
        tag.putBoolean("ValveDriven", valveDriven);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // A stored value is clamped again, so out-of-range data can't escape
        // MIN_THRESHOLD..MAX_THRESHOLD.
        threshold = tag.contains("Threshold")
            ? clampThreshold(tag.getFloat("Threshold"))
            : AUTO_THRESHOLD;
        valveDriven = tag.getBoolean("ValveDriven");
    }
}
