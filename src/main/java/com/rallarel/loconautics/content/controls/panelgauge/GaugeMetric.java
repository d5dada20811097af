package com.rallarel.loconautics.content.controls.panelgauge;

import com.rallarel.loconautics.compat.gauge.AeronauticsGauges;
import com.rallarel.loconautics.compat.gauge.DieselGauges;
import com.rallarel.loconautics.compat.gauge.PropulsionGauges;
import com.rallarel.loconautics.content.boiler.firebox.FireboxBlockEntity;
import com.rallarel.loconautics.content.combustion.SmallEngineBlockEntity;
import com.rallarel.loconautics.content.combustion.SmallEngineTuning;
import com.rallarel.loconautics.content.industrial.IndustrialTankBlockEntity;
import com.mojang.serialization.Codec;
import com.simibubi.create.content.fluids.pipes.valve.FluidValveBlock;
import com.simibubi.create.content.fluids.pipes.valve.FluidValveBlockEntity;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.gauge.SpeedGaugeBlockEntity;
import com.simibubi.create.content.kinetics.gauge.StressGaugeBlockEntity;

import dev.simulated_team.simulated.content.blocks.altitude_sensor.AltitudeSensorBlockEntity;
import dev.simulated_team.simulated.content.blocks.gimbal_sensor.GimbalSensorBlockEntity;
import dev.simulated_team.simulated.content.blocks.portable_engine.PortableEngineBlockEntity;
import dev.simulated_team.simulated.content.blocks.velocity_sensor.VelocitySensorBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Everything a panel gauge can show.
 *
 * Sources are registered by <b>class</b>, and the gauges are grouped under the block and mod they
 * read from. A group whose mod isn't installed has no sources, so nothing is ever matched against
 * it.
 *
 * Adding a metric: declare a group (or extend one), add the value, give it a default background.
 */
public enum GaugeMetric implements StringRepresentable {
    TEMPERATURE(FireboxBlockEntity.class,
        FireboxBlockEntity::formattedTemperature,
        FireboxBlockEntity::temperatureFraction, ChatFormatting.GOLD, 27),
    PRESSURE(FireboxBlockEntity.class,
        f -> pct(f.getDisplayPressure()),
        FireboxBlockEntity::getDisplayPressure, ChatFormatting.AQUA, 21),
    STEAM_OUTPUT(FireboxBlockEntity.class,
        f -> String.format(Locale.US, "%,.0f SU", f.getDisplaySu()),
        f -> over(f.getDisplaySu(), f.getDisplayMaxSu()), ChatFormatting.AQUA, 15),
    /**
     * The sweep is full at 128 RPM; PORTABLE_ENGINE and SMALL_ENGINE use 256.
     */
    SHAFT_RPM(FireboxBlockEntity.class,
        f -> String.format(Locale.US, "%,.0f RPM", f.getDisplayRpm()),
        f -> over(f.getDisplayRpm(), 128f), ChatFormatting.AQUA, 9),
    BURN_RATE(FireboxBlockEntity.class,
        f -> String.format(Locale.US, "%.2fx", f.getLastBurnRate()),
        f -> over(f.getLastBurnRate(), 4f), ChatFormatting.GOLD, 22),
    /**
     * Zero or negative fire reads as the "fire out" text rather than "0%".
     */
    FIRE(FireboxBlockEntity.class,
        f -> f.getDisplayFire() > 0f ? pct(f.getDisplayFire())
            : Component.translatable("loconautics.gui.goggles.gauge_fire_out").getString(),
        FireboxBlockEntity::getDisplayFire, ChatFormatting.GOLD, 22),
    /**
     * The sweep is full at 600 seconds of remaining fuel, and the text is formatted by
     * FireboxBlockEntity.formatTime.
     */
    FUEL_REMAINING(FireboxBlockEntity.class,
        f -> FireboxBlockEntity.formatTime(f.getDisplayRemaining()),
        f -> over(f.getDisplayRemaining(), 600f), ChatFormatting.WHITE, 32),
    /**
     * With no valid boiler the sweep is 0, matching the "boiler missing" text; faulted() reports
     * the same state.
     */
    WATER_LEVEL(FireboxBlockEntity.class,
        GaugeMetric::waterLevel,
        f -> f.isDisplayValid() ? over(f.getDisplayWater(), f.getWaterCapacity()) : 0f, ChatFormatting.BLUE, 2),
    EFFICIENCY(FireboxBlockEntity.class,
        f -> pct(f.getDisplayEfficiency()),
        FireboxBlockEntity::getDisplayEfficiency, ChatFormatting.GREEN, 17),
    NETWORK_STRESS(FireboxBlockEntity.class,
        f -> pct(f.getLastStressRatio()),
        FireboxBlockEntity::getLastStressRatio, ChatFormatting.AQUA, 23),
    /**
     * A negative mass is raised to 0 before being scaled against a full scale of 3000.
     */
    TRAIN_WEIGHT(FireboxBlockEntity.class,
        GaugeMetric::trainWeight,
        f -> over((float) Math.max(0.0, f.getLastTrainMass()), 3000f), ChatFormatting.GOLD, 3),
    BOILER_LEVEL(FireboxBlockEntity.class,
        f -> f.getDisplayLevel() + " / " + f.getDisplayMaxLevel(),
        f -> over(f.getDisplayLevel(), f.getDisplayMaxLevel()), ChatFormatting.GOLD, 6),

    /**
     * What the bogeys are demanding of the firebox, against its maximum output. Reads "--" while
     * nothing draws on it.
     */
    BOGEY_POWER(FireboxBlockEntity.class,
        f -> f.getDisplayBogeyDemand() <= 0f ? "--"
            : String.format(Locale.US, "%,.0f / %,.0f SU", f.getDisplayBogeyDemand(), f.getDisplayMaxSu()),
        f -> over(f.getDisplayBogeyDemand(), f.getDisplayMaxSu()), ChatFormatting.AQUA, 15),

    /**
     * The brass speedometer and stressometer, read back from their block entities.
     *
     * The speedometer's text shows the magnitude; its sweep follows Create's own dial target.
     */
    SPEEDOMETER_RPM(SpeedGaugeBlockEntity.class,
        g -> String.format(Locale.US, "%,.0f RPM", Math.abs(g.getSpeed())),
        g -> SpeedGaugeBlockEntity.getDialTarget(g.getSpeed()), ChatFormatting.AQUA, 9),
    STRESSOMETER_LOAD_SU(StressGaugeBlockEntity.class,
        g -> String.format(Locale.US, "%,.0f/%,.0f SU", g.getNetworkStress(), g.getNetworkCapacity()),
        g -> over(g.getNetworkStress(), g.getNetworkCapacity()), ChatFormatting.AQUA, 23),
    STRESSOMETER_LOAD(StressGaugeBlockEntity.class,
        g -> pct(over(g.getNetworkStress(), g.getNetworkCapacity())),
        g -> over(g.getNetworkStress(), g.getNetworkCapacity()), ChatFormatting.AQUA, 22),
    /**
     * Example: capacity 256 SU and stress 64 SU read "192 SU (75%)". When stress exceeds capacity,
     * spare is held at 0 rather than going negative.
     */
    STRESSOMETER_SPARE(StressGaugeBlockEntity.class,

        // Spare capacity: how much more stress the network takes before it overstresses.
        g -> String.format(Locale.US, "%,.0f SU (%s)",
            Math.max(0f, g.getNetworkCapacity() - g.getNetworkStress()),
            pct(over(Math.max(0f, g.getNetworkCapacity() - g.getNetworkStress()), g.getNetworkCapacity()))),
        g -> over(Math.max(0f, g.getNetworkCapacity() - g.getNetworkStress()), g.getNetworkCapacity()),
        ChatFormatting.GREEN, 17),

    /**
     * A sub-level's speed as the velocity sensor reads it, in four units. The sweep is against the
     * sensor's configured maximum speed.
     */
    SUB_LEVEL_SPEED(VelocitySensorBlockEntity.class,
        v -> speed(v, 1.0, "m/s"), GaugeMetric::speedFraction, ChatFormatting.AQUA, 9),
    SUB_LEVEL_SPEED_FPS(VelocitySensorBlockEntity.class,
        v -> speed(v, 3.28084, "ft/s"), GaugeMetric::speedFraction, ChatFormatting.AQUA, 9),
    SUB_LEVEL_SPEED_KMH(VelocitySensorBlockEntity.class,
        v -> speed(v, 3.6, "km/h"), GaugeMetric::speedFraction, ChatFormatting.AQUA, 9),
    SUB_LEVEL_SPEED_MPH(VelocitySensorBlockEntity.class,
        v -> speed(v, 2.23694, "mph"), GaugeMetric::speedFraction, ChatFormatting.AQUA, 9),

    /** World height in metres; the sweep follows the sensor's normalised height. */
    ALTITUDE_HEIGHT(AltitudeSensorBlockEntity.class,
        a -> String.format(Locale.US, "%,.1f m", a.getWorldHeight()),
        AltitudeSensorBlockEntity::getNormalHeight, ChatFormatting.AQUA, 9),

    /** Air pressure as a percentage. */
    ALTITUDE_AIR_PRESSURE(AltitudeSensorBlockEntity.class,
        a -> String.format(Locale.US, "%.2f%%", a.getAirPressure() * 100),
        a -> (float) a.getAirPressure(), ChatFormatting.WHITE, 21),

    /** The gimbal sensor's tilt about X and Z, in degrees. */
    GIMBAL_X_ANGLE(GimbalSensorBlockEntity.class, g -> degrees(g.getXAngle()),
        g -> angleFraction(g.getXAngle()), ChatFormatting.RED, 9),
    GIMBAL_Z_ANGLE(GimbalSensorBlockEntity.class, g -> degrees(g.getZAngle()),
        g -> angleFraction(g.getZAngle()), ChatFormatting.BLUE, 9),

    /** Open or closed, from the valve's ENABLED blockstate property. */
    FLUID_VALVE_STATE(FluidValveBlockEntity.class, v -> Component.translatable(
        valveOpen(v) ? "loconautics.gui.goggles.gauge_valve_open"
            : "loconautics.gui.goggles.gauge_valve_closed").getString(),
        v -> valveOpen(v) ? 1f : 0f, ChatFormatting.AQUA, 9),

    /**
     * The text and sweep both use the magnitude, so reverse rotation reads the same as forward,
     * full at 256 RPM.
     */
    ENGINE_RPM(PortableEngineBlockEntity.class,
        e -> String.format(Locale.US, "%,.0f RPM", Math.abs(e.getGeneratedSpeed())),
        e -> over(Math.abs(e.getGeneratedSpeed()), 256f), ChatFormatting.AQUA, 9),

    /**
     * Burn time left on the current fuel unit. Infinite fuel reads as a full sweep.
     */
    ENGINE_FUEL(PortableEngineBlockEntity.class, GaugeMetric::engineFuel,
        GaugeMetric::engineFuelFraction, ChatFormatting.WHITE, 32),

    /** A fluid tank's contents, read from the multiblock's controller. */
    TANK_FLUID(FluidTankBlockEntity.class, GaugeMetric::tankFluid, GaugeMetric::tankFraction,
        ChatFormatting.BLUE, 2),

    /** The same, as a percentage. */
    TANK_FILL(FluidTankBlockEntity.class, f -> pct(tankFraction(f)), GaugeMetric::tankFraction,
        ChatFormatting.BLUE, 2),

    // Create: Diesel Generators engines, read through the compat class.
    DIESEL_FUEL(Group.DIESEL_ENGINE, DieselGauges::fuel,
        DieselGauges::fuelFraction, ChatFormatting.GOLD, 32),
    DIESEL_FILL(Group.DIESEL_ENGINE, DieselGauges::fuelFill,
        DieselGauges::fuelFraction, ChatFormatting.GOLD, 32),
    DIESEL_RPM(Group.DIESEL_ENGINE, DieselGauges::rpm,
        DieselGauges::rpmFraction, ChatFormatting.AQUA, 9),
    DIESEL_THROTTLE(Group.DIESEL_ENGINE, DieselGauges::throttle,
        DieselGauges::throttleFraction, ChatFormatting.GREEN, 17),
    DIESEL_BURNS_FOR(Group.DIESEL_ENGINE, DieselGauges::burnsFor,
        DieselGauges::burnsForFraction, ChatFormatting.WHITE, 32),

    /** Create: Propulsion thrusters and liquid burners. */
    THRUSTER_FUEL(Group.THRUSTER, PropulsionGauges::thrusterFuel,
        PropulsionGauges::thrusterFuelFraction, ChatFormatting.GOLD, 32),
    THRUSTER_THROTTLE(Group.THRUSTER, PropulsionGauges::thrusterThrottle,
        PropulsionGauges::thrusterPower, ChatFormatting.GREEN, 17),
    THRUSTER_THRUST(Group.THRUSTER, PropulsionGauges::thrusterThrust,
        PropulsionGauges::thrusterPower, ChatFormatting.AQUA, 9),
    THRUSTER_ION_ENERGY(Group.THRUSTER, PropulsionGauges::ionEnergy,
        PropulsionGauges::ionEnergyFraction, ChatFormatting.AQUA, 23),
    BURNER_FUEL(Group.LIQUID_BURNER, PropulsionGauges::burnerFuel,
        PropulsionGauges::burnerFuelFraction, ChatFormatting.GOLD, 32),
    BURNER_TIME(Group.LIQUID_BURNER, PropulsionGauges::burnerTime,
        PropulsionGauges::burnerTimeFraction, ChatFormatting.WHITE, 32),
    BURNER_HEAT(Group.LIQUID_BURNER, PropulsionGauges::burnerHeat,
        PropulsionGauges::burnerHeatFraction, ChatFormatting.GOLD, 22),

    /**
     * Create: Aeronautics propeller bearings, hot air burners and steam vents.
     *
     * The propeller has separate thrust and airflow readouts rather than one speed number; all
     * three sweep against the bearing's speed.
     */
    PROPELLER_RPM(Group.PROPELLER_BEARING, AeronauticsGauges::bearingRpm,
        AeronauticsGauges::bearingSpeedFraction, ChatFormatting.AQUA, 9),
    PROPELLER_THRUST(Group.PROPELLER_BEARING, AeronauticsGauges::bearingThrust,
        AeronauticsGauges::bearingSpeedFraction, ChatFormatting.AQUA, 9),
    PROPELLER_AIRFLOW(Group.PROPELLER_BEARING, AeronauticsGauges::bearingAirflow,
        AeronauticsGauges::bearingSpeedFraction, ChatFormatting.WHITE, 21),
    HOT_AIR_OUTPUT(Group.HOT_AIR_BURNER, AeronauticsGauges::hotAirOutput,
        AeronauticsGauges::hotAirFraction, ChatFormatting.GOLD, 22),
    STEAM_VENT_OUTPUT(Group.STEAM_VENT, AeronauticsGauges::steamOutput,
        AeronauticsGauges::steamFraction, ChatFormatting.WHITE, 21),

    /**
     * The small combustion engine: output, throttle and fuel.
     *
     * The RPM and SU sweeps read against fixed full scales of 256 RPM and 24576 SU.
     */
    SMALL_ENGINE_RPM(SmallEngineBlockEntity.class, e -> String.format(Locale.US, "%,.0f RPM", e.getOutputRpm()),
        e -> over(e.getOutputRpm(), 256f), ChatFormatting.AQUA, 9),
    SMALL_ENGINE_OUTPUT(SmallEngineBlockEntity.class, e -> String.format(Locale.US, "%,.0f SU", e.getOutputSu()),
        e -> over(e.getOutputSu(), 24576f), ChatFormatting.AQUA, 15),
    /**
     * While the control signal counts as off, the text is fixed at "0%", but the sweep still
     * follows speedFraction.
     */
    SMALL_ENGINE_THROTTLE(SmallEngineBlockEntity.class,
        e -> SmallEngineTuning.isOff(e.getControlSignal()) ? "0%"
            : pct(SmallEngineTuning.speedFraction(e.getControlSignal())),
        e -> SmallEngineTuning.speedFraction(e.getControlSignal()), ChatFormatting.GREEN, 17),
    /**
     * Locale.US gives comma grouping, for example 12000 / 16000 reads "12,000 / 16,000 mB".
     */
    SMALL_ENGINE_FUEL(SmallEngineBlockEntity.class,
        e -> String.format(Locale.US, "%,d / %,d mB", e.getFuelAmount(), e.getFuelCapacity()),
        e -> over(e.getFuelAmount(), e.getFuelCapacity()), ChatFormatting.GOLD, 32),
    SMALL_ENGINE_FILL(SmallEngineBlockEntity.class, e -> pct(over(e.getFuelAmount(), e.getFuelCapacity())),
        e -> over(e.getFuelAmount(), e.getFuelCapacity()), ChatFormatting.GOLD, 32),
    SMALL_ENGINE_BURNS_FOR(SmallEngineBlockEntity.class, GaugeMetric::smallEngineBurnsFor,
        // An idle engine (negative seconds) reads as an empty sweep.
        e -> e.getBurnsForSeconds() < 0 ? 0f : over(e.getBurnsForSeconds(), 600), ChatFormatting.WHITE, 32),

    /**
     * A tank multiblock's TOTALS, wherever you happen to be standing: both read from the
     * controller.
     */
    INDUSTRIAL_TANK_FLUID(IndustrialTankBlockEntity.class, GaugeMetric::industrialTankFluid,
        GaugeMetric::industrialTankFraction, ChatFormatting.BLUE, 2),
    INDUSTRIAL_TANK_FILL(IndustrialTankBlockEntity.class, f -> pct(industrialTankFraction(f)),
        GaugeMetric::industrialTankFraction, ChatFormatting.BLUE, 2),
    ;

    /**
     * Saved data stores the metric by its serialized name, the lowercase constant name. Renaming a
     * constant breaks saved gauges, but reordering constants does not.
     */
    public static final Codec<GaugeMetric> CODEC = StringRepresentable.fromValues(GaugeMetric::values);

    /**
     * On the network a metric travels as its ordinal, so both sides must declare the constants in
     * the same order. Inserting a constant anywhere but the end shifts every later id.
     */
    public static final StreamCodec<ByteBuf, GaugeMetric> STREAM_CODEC =
        ByteBufCodecs.idMapper(GaugeMetric::byOrdinal, Enum::ordinal);


    /**
     * The block a metric reads from, and the mod that provides it.
     */
    public enum Group {
        FIREBOX("loconautics", "Loconautics", "Firebox", FireboxBlockEntity.class),
        SPEEDOMETER("create", "Create", "Speedometer", SpeedGaugeBlockEntity.class),
        STRESSOMETER("create", "Create", "Stressometer", StressGaugeBlockEntity.class),
        VELOCITY("simulated", "Create: Simulated", "Velocity Sensor", VelocitySensorBlockEntity.class),
        ALTITUDE("simulated", "Create: Simulated", "Altitude Sensor", AltitudeSensorBlockEntity.class),
        GIMBAL("simulated", "Create: Simulated", "Gimbal Sensor", GimbalSensorBlockEntity.class),
        SMALL_ENGINE("loconautics", "Loconautics", "Small Combustion Engine", SmallEngineBlockEntity.class),
        FLUID_VALVE("create", "Create", "Fluid Valve", FluidValveBlockEntity.class),
        PORTABLE_ENGINE("simulated", "Create: Simulated", "Portable Engine", PortableEngineBlockEntity.class),
        FLUID_TANK("create", "Create", "Fluid Tank", FluidTankBlockEntity.class),
        INDUSTRIAL_TANK("loconautics", "Loconautics", "Industrial Tank", IndustrialTankBlockEntity.class),
        DIESEL_ENGINE("createdieselgenerators", "Create: Diesel Generators", "Diesel Engines", DieselGauges::sources),
        THRUSTER("createpropulsion", "Create: Propulsion", "Thrusters", PropulsionGauges::thrusterSources),
        LIQUID_BURNER("createpropulsion", "Create: Propulsion", "Liquid Burner", PropulsionGauges::burnerSources),
        PROPELLER_BEARING("aeronautics", "Create: Aeronautics", "Propeller Bearing", AeronauticsGauges::bearingSources),
        HOT_AIR_BURNER("aeronautics", "Create: Aeronautics", "Hot Air Burner", AeronauticsGauges::hotAirSources),
        STEAM_VENT("aeronautics", "Create: Aeronautics", "Steam Vent", AeronauticsGauges::steamSources),
        ;

        private final String modId;
        private final String modName;
        private final String blockName;
        private final Supplier<List<Class<? extends BlockEntity>>> sourceList;
        /** The resolved list, or the same empty list whenever the mod is absent. */
        private List<Class<? extends BlockEntity>> sources;

        /**
         * A single class is wrapped in a supplier so it resolves through the same lazy, mod-gated
         * path as the compat lists.
         */
        Group(String modId, String modName, String blockName, Class<? extends BlockEntity> source) {
            this(modId, modName, blockName, () -> List.of(source));
        }

        Group(String modId, String modName, String blockName,
                Supplier<List<Class<? extends BlockEntity>>> sourceList) {
            this.modId = modId;
            this.modName = modName;
            this.blockName = blockName;
            this.sourceList = sourceList;
        }

        public String modId() { return modId; }
        public String modName() { return modName; }
        public String blockName() { return blockName; }

        /**
         * What this group reads from. Resolved on first call, and only when the group's mod is
         * loaded, so the supplier for an absent mod's classes is never run.
         */
        private List<Class<? extends BlockEntity>> sources() {
            // The result is cached after the first call, so the mod check and the supplier run at
            // most once per group, including when the answer is the empty list.
            if (sources == null)
                sources = ModList.get().isLoaded(modId) ? sourceList.get() : List.of();
            return sources;
        }

        @Nullable
        public static Group of(@Nullable BlockEntity source) {
            if (source == null)
                return null;
            // Groups are tried in declaration order and matched with isInstance, so subclasses
            // count. If two groups could match the same block entity, the one declared first wins.
            for (Group group : values())
                for (Class<? extends BlockEntity> type : group.sources())
                    if (type.isInstance(source))
                        return group;
            return null;
        }

        static Group declaring(Class<? extends BlockEntity> source) {
            // Unlike of(), this uses contains, which is exact class equality. A subclass of a
            // listed class is not found here.
            for (Group group : values())
                if (group.sources().contains(source))
                    return group;
            throw new IllegalArgumentException("no panelgauge group declares " + source);
        }
    }

    public static GaugeMetric byOrdinal(int ordinal) {
        GaugeMetric[] all = values();
        // An ordinal out of range, negative or too large, decodes as TEMPERATURE rather than
        // throwing.
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : TEMPERATURE;
    }

    private final Group group;
    private final Function<BlockEntity, String> reader;
    /** Raw fraction, clamped to 0-1 by normalized(); null for a block entity of another type. */
    private final Function<BlockEntity, Float> normalizer;
    private final ChatFormatting color;
    private final int defaultBackground;

    /**
     * Registered by class: the group is the one declaring that class, and both functions answer
     * null for any block entity that isn't an instance of it.
     */
    <S extends BlockEntity> GaugeMetric(Class<S> source, Function<S, String> reader,
            Function<S, Float> normalizer, ChatFormatting color, int defaultBackground) {
        // The group comes from an exact class match in Group.declaring, so the class passed here
        // must be listed by some group. If its group's mod is not loaded, that group has no
        // sources, declaring throws, and GaugeMetric fails to initialise.
        group = Group.declaring(source);
        this.reader = from(source, reader);
        this.normalizer = from(source, normalizer);
        this.color = color;
        this.defaultBackground = defaultBackground;
    }

    GaugeMetric(Group group, Function<BlockEntity, String> reader,
            Function<BlockEntity, Float> normalizer, ChatFormatting color, int defaultBackground) {
        this.group = group;
        this.reader = reader;
        this.normalizer = normalizer;
        this.color = color;
        this.defaultBackground = defaultBackground;
    }

    /** Against a block entity of another type it is null. */
    private static <S extends BlockEntity, T> Function<BlockEntity, T> from(Class<S> source,
            Function<S, T> reader) {
        // The cast happens only after isInstance succeeds, so a wrong type gives null instead of a
        // ClassCastException.
        return b -> source.isInstance(b) ? reader.apply(source.cast(b)) : null;
    }

    private static boolean valveOpen(FluidValveBlockEntity valve) {
        BlockState state = valve.getBlockState();
        return state.hasProperty(FluidValveBlock.ENABLED) && state.getValue(FluidValveBlock.ENABLED);
    }

    /** A negative reading means the engine is idle, which is said in words rather than as a time. */
    private static String smallEngineBurnsFor(SmallEngineBlockEntity s) {
        int seconds = s.getBurnsForSeconds();
        if (seconds < 0)
            return Component.translatable("loconautics.gui.goggles.gauge_small_engine_idle").getString();
        return FireboxBlockEntity.formatTime(seconds);
    }

    private static String speed(VelocitySensorBlockEntity s, double perSecond, String unit) {
        // The sign is dropped and the metres-per-second value is scaled, for example 10 m/s times
        // 3.6 gives "36.0 km/h".
        return String.format(Locale.US, "%.1f %s", Math.abs(s.getAdjustedVelocity()) * perSecond, unit);
    }

    private static float speedFraction(VelocitySensorBlockEntity s) {
        // A configured maximum of zero or less gives an empty sweep rather than a division by
        // zero.
        return over(Math.abs(s.getAdjustedVelocity()), s.getMaxSpeed().getValue());
    }

    private static String degrees(double radians) {
        return String.format(Locale.US, "%.1f\u00b0", Math.toDegrees(radians));
    }

    /** Centred, so a level sensor is halfway round the sweep rather than yanking the needle to one corner. */
    private static float angleFraction(double radians) {
        // Maps -90° to 0, 0° to 0.5 and +90° to 1. Tilt beyond ±90° falls outside 0-1 and is
        // clamped by normalized().
        return (float) ((Math.toDegrees(radians) + 90) / 180);
    }

    /** Delegates to {@link FireboxBlockEntity#formatTime}. */
    public static String formatTime(int sec) {
        return FireboxBlockEntity.formatTime(sec);
    }

    private static String engineFuel(PortableEngineBlockEntity engine) {
        if (engine.isCurrentFuelInfinite())
            return "\u221E";
        // Burn time is in ticks, at 20 per second. Integer division drops the remainder, so 39
        // ticks shows as 1 second.
        return FireboxBlockEntity.formatTime(engine.getCurrentBurnTime() / 20);
    }

    private static float engineFuelFraction(PortableEngineBlockEntity engine) {
        if (engine.isCurrentFuelInfinite())
            return 1f;
        // A total burn time of zero or less reads as an empty sweep through over().
        return over(engine.getCurrentBurnTime(), engine.getTotalBurnTime());
    }

    /** A multiblock's inventory lives on the controller; touching any other part is a misread. */
    private static String tankFluid(FluidTankBlockEntity be) {
        // With no controller the reader answers null, which read() shows as "--".
        FluidTankBlockEntity controller = be.getControllerBE();
        if (controller == null)
            return null;
        return String.format(Locale.US, "%,d / %,d mB",
            controller.getTankInventory().getFluidAmount(), controller.getTankInventory().getCapacity());
    }

    private static float tankFraction(FluidTankBlockEntity be) {
        FluidTankBlockEntity controller = be.getControllerBE();
        if (controller == null)
            return 0f;
        return over(controller.getTankInventory().getFluidAmount(), controller.getTankInventory().getCapacity());
    }

    /** Amount and capacity of the controller's tank. */
    private static String industrialTankFluid(IndustrialTankBlockEntity be) {
        IndustrialTankBlockEntity controller = be.getControllerBE();
        if (controller == null)
            return null;
        return String.format(Locale.US, "%,d / %,d mB",
            controller.getFluid().getAmount(), controller.getFluidHandler().getTankCapacity(0));
    }

    private static float industrialTankFraction(IndustrialTankBlockEntity be) {
        IndustrialTankBlockEntity controller = be.getControllerBE();
        return controller == null ? 0f : controller.fillState();
    }

    public Group group() {
        return group;
    }

    public boolean accepts(BlockEntity source) {
        // Acceptance means the reader produced text. Class metrics answer null for any other type.
        // TANK_FLUID and INDUSTRIAL_TANK_FLUID also answer null while a tank has no controller,
        // whereas the matching FILL metrics still read "0%" and accept.
        return source != null && reader.apply(source) != null;
    }

    public static GaugeMetric[] valuesOf(Group group) {
        List<GaugeMetric> of = new ArrayList<>();
        // The result is in declaration order, which is also the order defaultFor depends on.
        for (GaugeMetric metric : values())
            if (metric.group == group)
                of.add(metric);
        return of.toArray(GaugeMetric[]::new);
    }

    public static GaugeMetric defaultFor(Group group) {
        // The first metric declared in a group is its default, for example TEMPERATURE for
        // FIREBOX. A group with no metrics would throw here, so every group must keep at least
        // one.
        return valuesOf(group)[0];
    }

    /** The palette index of the face background this metric starts with. */
    public int defaultBackground() {
        return defaultBackground;
    }

    public float normalized(BlockEntity source) {
        if (source == null)
            return 0f;
        Float value = normalizer.apply(source);
        // Null covers a mismatched block entity. NaN is mapped to 0 before clamping, since
        // Math.max/min would otherwise pass NaN through to the needle.
        return value == null || Float.isNaN(value) ? 0f : Math.max(0f, Math.min(1f, value));
    }

    /**
     * What a meter face should read: the value as a fraction of its full scale, or zero when the
     * full scale isn't positive.
     */
    public static float over(float value, float capacity) {
        // For example, over(96, 128) = 0.75. The result is not clamped, so over(256, 128) = 2;
        // only normalized() clamps it.
        return capacity <= 0 ? 0f : value / capacity;
    }

    public String read(BlockEntity source) {
        if (source == null)
            return "--";
        // A reader's null, whether from a wrong type or no controller, is shown as "--", never as
        // empty text.
        String text = reader.apply(source);
        return text == null ? "--" : text;
    }

    public ChatFormatting color() {
        return color;
    }

    /** The colour for a given source; currently always the metric's own colour. */
    public ChatFormatting colorFor(BlockEntity source) {
        return color;
    }

    /**
     * For example, TANK_FILL gives "gui.goggles.gauge_tank_fill".
     */
    public String langKey() {
        return "gui.goggles.gauge_" + getSerializedName();
    }

    /**
     * A missing boiler reads as such rather than as "0 mB": a removed boiler is a different fact
     * from an empty one.
     */
    private static String waterLevel(FireboxBlockEntity f) {
        if (!f.isDisplayValid())
            return Component.translatable("loconautics.gui.goggles.gauge_boiler_missing").getString();
        return String.format(Locale.US, "%,d / %,d mB", f.getDisplayWater(), f.getWaterCapacity());
    }

    /** True when the water gauge has no valid boiler to read. */
    public boolean faulted(BlockEntity source) {
        // Only WATER_LEVEL can ever report a fault; every other metric, and any non-firebox
        // source, answers false.
        return this == WATER_LEVEL && source instanceof FireboxBlockEntity f && !f.isDisplayValid();
    }

    /** Off a train it says so rather than reading zero. */
    private static String trainWeight(FireboxBlockEntity f) {
        if (!f.onATrain())
            return Component.translatable("loconautics.gui.goggles.gauge_not_on_train").getString();
        return String.format(Locale.US, "%,.0f", f.getLastTrainMass());
    }

    /** Unknown names fall back to TEMPERATURE. */
    public static GaugeMetric byName(String name) {
        for (GaugeMetric metric : values())
            if (metric.getSerializedName().equals(name))
                return metric;
        return TEMPERATURE;
    }

    public static String pct(float fraction) {
        // Truncates toward zero and is not clamped: 0.756 gives "75%", 1.5 gives "150%", and
        // -0.004 gives "0%".
        return (int) (fraction * 100) + "%";
    }

    @Override
    public String getSerializedName() {
        // Locale.ROOT keeps the lowercasing independent of the system locale, so a serialized name
        // is the same on every machine.
        return name().toLowerCase(Locale.ROOT);
    }
}
