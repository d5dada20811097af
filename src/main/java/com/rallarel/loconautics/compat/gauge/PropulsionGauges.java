/*
 * Reads Propulsion: Simulated thrusters, the ion thruster and the liquid burner by name through
 * the Reflected helper, so this class has no compile-time link to that mod. The class handles and
 * the burner's heat property are looked up once, in static fields. Each reading first checks the
 * block entity against the matching class and then calls a named getter. It returns null when the
 * type does not match or the getter's value is missing. Text readings and their fraction partners
 * repeat the same lookups.
 */
package com.rallarel.loconautics.compat.gauge;

import com.rallarel.loconautics.compat.Reflected;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeMetric;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;

import java.util.List;
import java.util.Locale;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Reflected gauge readings across Propulsion: Simulated's machines - thrusters, the ion thruster,
 * and the liquid burner. A member that cannot be found leaves its reading blank.
 */
public final class PropulsionGauges {
    private static final String PACKAGE = "dev.propulsionteam.propulsionsimulated.";

    private static final Class<?> CONFIG = Reflected.classOf(PACKAGE + "PropulsionConfig");

    private static final Class<? extends BlockEntity> THRUSTER = Reflected.blockEntity(
            PACKAGE + "content.thruster.AbstractThrusterBlockEntity");

    private static final Class<? extends BlockEntity> ION = Reflected.blockEntity(
            PACKAGE + "content.thruster.ion_thruster.IonThrusterBlockEntity");

    private static final Class<? extends BlockEntity> BURNER = Reflected.blockEntity(
            PACKAGE + "content.heat.burners.liquid.LiquidBurnerBlockEntity");

    /** The abstract burner block's heat property. */
    private static final Property<?> HEAT = heatProperty();

    private PropulsionGauges() {
    }

    @Nullable
    private static Property<?> heatProperty() {
        final Class<?> block = Reflected.classOf(PACKAGE + "content.heat.burners.AbstractBurnerBlock");
        try {
            // HEAT is read as a static field through getField. A missing class, a missing or
            // inaccessible field, or a value that is not a Property all leave the result null. Any
            // Throwable is caught, so a failure here cannot break static initialisation of the
            // class.
            return block == null || !(block.getField("HEAT").get(null) instanceof final Property<?> property)
                    ? null : property;
        } catch (final Throwable missing) {
            return null;
        }
    }

    public static List<Class<? extends BlockEntity>> thrusterSources() {
        return Reflected.present(THRUSTER);
    }

    public static List<Class<? extends BlockEntity>> burnerSources() {
        return Reflected.present(BURNER);
    }

    @Nullable
    private static Integer integer(final BlockEntity be, final Class<?> type, final String getter) {
        final Double value = Reflected.is(type, be) ? Reflected.number(be, getter) : null;
        // The double is truncated toward zero by the int cast, so 12.9 reads as 12.
        return value == null ? null : (int) (double) value;
    }

    @Nullable
    public static String thrusterFuel(final BlockEntity be) {
        final Integer amount = integer(be, THRUSTER, "getFuelAmountMb");
        final Integer capacity = integer(be, THRUSTER, "getFuelCapacityMb");
        // A capacity of zero or less blanks the text. Otherwise 350 of 1000 mB formats as "350 /
        // 1,000 mB".
        return amount == null || capacity == null || capacity <= 0 ? null
                : String.format(Locale.US, "%,d / %,d mB", amount, capacity);
    }

    @Nullable
    public static Float thrusterFuelFraction(final BlockEntity be) {
        final Integer amount = integer(be, THRUSTER, "getFuelAmountMb");
        final Integer capacity = integer(be, THRUSTER, "getFuelCapacityMb");
        return amount == null || capacity == null ? null : GaugeMetric.over(amount, capacity);
    }

    @Nullable
    public static String thrusterThrottle(final BlockEntity be) {
        final Float power = thrusterPower(be);
        return power == null ? null : GaugeMetric.pct(power);
    }

    @Nullable
    public static Float thrusterPower(final BlockEntity be) {
        // getPower's value serves as the fraction directly and, through thrusterThrottle, as the
        // percentage text.
        final Double power = Reflected.is(THRUSTER, be) ? Reflected.number(be, "getPower") : null;
        return power == null ? null : power.floatValue();
    }

    @Nullable
    public static String thrusterThrust(final BlockEntity be) {
        final Double thrust = Reflected.is(THRUSTER, be) ? Reflected.number(be, "getCurrentThrust") : null;
        // The units-per-kN value is fetched statically on every call, and a non-Number result
        // blanks the reading. For example, 5000 thrust at 1000 units per kN formats as "5.00 kN".
        final Object perKn = Reflected.callStatic(CONFIG, "getThrustUnitsPerKnOrDefault");
        return thrust == null || !(perKn instanceof final Number units) ? null
                : String.format(Locale.US, "%,.2f kN", thrust / units.doubleValue());
    }

    @Nullable
    public static String ionEnergy(final BlockEntity be) {
        final Integer stored = integer(be, ION, "getEnergyStoredFe");
        final Integer capacity = integer(be, ION, "getEnergyCapacity");
        // Energy is shown in FE with grouping, for example "12,000 / 50,000 FE".
        return stored == null || capacity == null ? null
                : String.format(Locale.US, "%,d / %,d FE", stored, capacity);
    }

    @Nullable
    public static Float ionEnergyFraction(final BlockEntity be) {
        final Integer stored = integer(be, ION, "getEnergyStoredFe");
        final Integer capacity = integer(be, ION, "getEnergyCapacity");
        return stored == null || capacity == null ? null : GaugeMetric.over(stored, capacity);
    }

    @Nullable
    private static IFluidHandler burnerTank(final BlockEntity be) {
        // getPrimaryFluidHandler must return an IFluidHandler. Only the handler's first tank, slot
        // 0, is read for both amount and capacity.
        return Reflected.is(BURNER, be) && Reflected.call(be, "getPrimaryFluidHandler") instanceof final IFluidHandler tank
                ? tank : null;
    }

    @Nullable
    public static String burnerFuel(final BlockEntity be) {
        final IFluidHandler tank = burnerTank(be);
        return tank == null ? null : String.format(Locale.US, "%,d / %,d mB",
                tank.getFluidInTank(0).getAmount(), tank.getTankCapacity(0));
    }

    @Nullable
    public static Float burnerFuelFraction(final BlockEntity be) {
        final IFluidHandler tank = burnerTank(be);
        return tank == null ? null : GaugeMetric.over(tank.getFluidInTank(0).getAmount(), tank.getTankCapacity(0));
    }

    @Nullable
    public static String burnerTime(final BlockEntity be) {
        final Integer burn = integer(be, BURNER, "getBurnTime");
        // Burn time is in ticks, and integer division by 20 gives whole seconds, so 59 ticks
        // becomes 2 seconds before formatting.
        return burn == null ? null : GaugeMetric.formatTime(burn / 20);
    }

    @Nullable
    public static Float burnerTimeFraction(final BlockEntity be) {
        final Integer burn = integer(be, BURNER, "getBurnTime");
        // 1200 ticks, one minute at 20 ticks per second, is the full scale, so 300 ticks is a
        // quarter of it.
        return burn == null ? null : GaugeMetric.over(burn, 1200.0F);
    }

    @Nullable
    private static BlazeBurnerBlock.HeatLevel heat(final BlockEntity be) {
        // Both the burner type and a resolved HEAT property are required before the block state is
        // queried.
        if (!Reflected.is(BURNER, be) || HEAT == null) {
            return null;
        }
        // The property's value counts only if it is one of Create's blaze burner heat levels.
        // Anything else yields null.
        return be.getBlockState().getValue(HEAT) instanceof final BlazeBurnerBlock.HeatLevel level ? level : null;
    }

    @Nullable
    public static String burnerHeat(final BlockEntity be) {
        final BlazeBurnerBlock.HeatLevel level = heat(be);
        if (level == null) {
            return null;
        }
        // The constant's name is lowercased and its first letter capitalised, so a constant named
        // KINDLED shows as "Kindled".
        final String name = level.name().toLowerCase(Locale.ROOT);
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    @Nullable
    public static Float burnerHeatFraction(final BlockEntity be) {
        final BlazeBurnerBlock.HeatLevel level = heat(be);
        // The ordinal is divided by the number of heat levels minus one, so the first level reads
        // 0 and the last reads 1. With five levels, the third reads 0.5.
        return level == null ? null
                : (float) level.ordinal() / (BlazeBurnerBlock.HeatLevel.values().length - 1);
    }

}
