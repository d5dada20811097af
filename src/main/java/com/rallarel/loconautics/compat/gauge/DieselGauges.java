/*
 * Reads fuel, burn time, speed and throttle from Create: Diesel Generators engines by class name
 * and method name through the Reflected helper, so this class compiles without that addon. The
 * engine interface gates the fuel and throttle readings, while speed is read only from the normal
 * and modular engine classes. Each text reading has a fraction partner built from the same values.
 * Either one returns null when the block entity is not a matching engine or a reflected value is
 * unavailable.
 */
package com.rallarel.loconautics.compat.gauge;

import com.rallarel.loconautics.compat.Reflected;
import com.rallarel.loconautics.content.boiler.firebox.FireboxBlockEntity;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeMetric;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;

/**
 * Gauge readings for Create: Diesel Generators engines, reached through reflection so the addon
 * need not be present.
 */
public final class DieselGauges {
    private static final String PACKAGE = "com.jesz.createdieselgenerators.content.diesel_engine.";

    private static final Class<?> ENGINE = Reflected.classOf(PACKAGE + "IEngine");

    private static final Class<? extends BlockEntity> NORMAL =
            Reflected.blockEntity(PACKAGE + "normal.DieselEngineBlockEntity");

    private static final Class<? extends BlockEntity> MODULAR =
            Reflected.blockEntity(PACKAGE + "modular.ModularDieselEngineBlockEntity");

    private static final Class<? extends BlockEntity> HUGE =
            Reflected.blockEntity(PACKAGE + "huge.HugeDieselEngineBlockEntity");

    private DieselGauges() {
    }

    public static List<Class<? extends BlockEntity>> sources() {
        return Reflected.present(NORMAL, MODULAR, HUGE);
    }

    private static boolean isEngine(final BlockEntity be) {
        return Reflected.is(ENGINE, be);
    }

    @Nullable
    private static FluidTank tank(final BlockEntity be) {
        // The tank is used only when getTank's result is a FluidTank. Any other result, including
        // null, makes every tank-based reading null.
        return isEngine(be) && Reflected.call(be, "getTank") instanceof final FluidTank tank ? tank : null;
    }

    @Nullable
    public static String fuel(final BlockEntity be) {
        final FluidTank tank = tank(be);
        // For example, 2500 of 4000 mB formats as "2,500 / 4,000 mB".
        return tank == null ? null : String.format(Locale.US, "%,d / %,d mB",
                tank.getFluidAmount(), tank.getCapacity());
    }

    @Nullable
    public static Float fuelFraction(final BlockEntity be) {
        final FluidTank tank = tank(be);
        return tank == null ? null : GaugeMetric.over(tank.getFluidAmount(), tank.getCapacity());
    }

    /** The tank's fill as a percentage. */
    @Nullable
    public static String fuelFill(final BlockEntity be) {
        final Float fraction = fuelFraction(be);
        return fraction == null ? null : GaugeMetric.pct(fraction);
    }

    /** {@code getCachedBurnRate * getFuelThrottle}, the fuel the engine burns each tick. */
    @Nullable
    private static Float burnPerTick(final BlockEntity be) {
        final Double rate = Reflected.number(be, "getCachedBurnRate");
        final Double throttle = Reflected.number(be, "getFuelThrottle");
        // Both reflected values must be present. Their product is narrowed to float, so a rate of
        // 2 with a throttle of 0.25 gives 0.5 per tick.
        return rate == null || throttle == null ? null : (float) (rate * throttle);
    }

    /** How long the current tank lasts at the current burn, or an idle label when nothing burns. */
    @Nullable
    public static String burnsFor(final BlockEntity be) {
        final FluidTank tank = tank(be);
        // The burn rate is looked up only after a tank has been found.
        final Float perTick = tank == null ? null : burnPerTick(be);
        if (tank == null || perTick == null) {
            return null;
        }
        // A zero or negative burn would divide by zero or give a negative time, so the translated
        // idle label is shown instead.
        if (perTick <= 0.0F) {
            return Component.translatable("loconautics.gui.goggles.gauge_diesel_idle").getString();
        }
        // Fluid divided by per-tick burn gives ticks, and dividing by 20 ticks per second gives
        // seconds, truncated by the int cast. For example, 1000 mB at 0.5 per tick is 2000 ticks,
        // or 100 seconds.
        return FireboxBlockEntity.formatTime((int) (tank.getFluidAmount() / perTick / 20.0F));
    }

    /** The remaining burn time measured against ten minutes; zero when nothing burns. */
    @Nullable
    public static Float burnsForFraction(final BlockEntity be) {
        final FluidTank tank = tank(be);
        final Float perTick = tank == null ? null : burnPerTick(be);
        if (tank == null || perTick == null) {
            return null;
        }
        if (perTick <= 0.0F) {
            return 0.0F;
        }
        // 600 seconds is the full scale, so the 100 second example above sits at one sixth of it.
        return GaugeMetric.over(tank.getFluidAmount() / perTick / 20.0F, 600.0F);
    }

    @Nullable
    private static Float speed(final BlockEntity be) {
        // Only normal and modular engines report speed here. A huge engine or any other block
        // entity gets null.
        if (!Reflected.is(NORMAL, be) && !Reflected.is(MODULAR, be)) {
            return null;
        }
        final Double speed = Reflected.number(be, "getGeneratedSpeed");
        // Speed is shown as a magnitude, so either direction of rotation reads the same.
        return speed == null ? null : (float) Math.abs(speed);
    }

    @Nullable
    public static String rpm(final BlockEntity be) {
        final Float speed = speed(be);
        return speed == null ? null : String.format(Locale.US, "%,.0f RPM", speed);
    }

    @Nullable
    public static Float rpmFraction(final BlockEntity be) {
        // Scaled against a fixed 256 RPM, as on the propeller bearing.
        final Float speed = speed(be);
        return speed == null ? null : GaugeMetric.over(speed, 256.0F);
    }

    @Nullable
    public static String throttle(final BlockEntity be) {
        final Float throttle = throttleFraction(be);
        // The text is the same value as throttleFraction, passed to GaugeMetric.pct.
        return throttle == null ? null : GaugeMetric.pct(throttle);
    }

    @Nullable
    public static Float throttleFraction(final BlockEntity be) {
        if (!isEngine(be)) {
            return null;
        }
        final Double throttle = Reflected.number(be, "getThrottle");
        return throttle == null ? null : throttle.floatValue();
    }
}
