/*
 * Declares the mod's settings with NeoForge's ModConfigSpec and exposes each one as a static
 * handle that other code reads. A static initializer runs once, when the class loads. defineServer
 * fills one builder that becomes SERVER_SPEC. defineClient and then BogeyRenderConfig.define fill
 * a second builder that becomes CLIENT_SPEC. Each define call records a setting in its spec and
 * assigns the returned handle to a field, and matching push and pop calls group the settings into
 * nested sections whose dotted path also forms most translation keys.
 */
package com.rallarel.loconautics.config;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds only static state and cannot be instantiated. DiagnosticsConfig and BogeyRenderConfig add
 * their own entries into the builders this class creates, so they share its sections and files.
 */
public final class LoconauticsConfig {
    /** True outside production runs. */
    public static final boolean DEBUG = !FMLLoader.isProduction();

    /**
     * Prepended to every translation key below, and each key then repeats the section path. For
     * example, the gearing toggle gets loconautics.configuration.train.gearing.enabled, matching
     * its place at train.gearing.enabled in the file.
     */
    private static final String TRANSLATION_PREFIX = "loconautics.configuration.";

    /**
     * Assigned by defineServer while the class initializes, so code that reaches these fields
     * already sees them set. get() returns the value loaded from the config file, not the default
     * passed when the entry was defined.
     */
    public static ModConfigSpec.BooleanValue ENABLE_SABLE_TRAINS;
    public static ModConfigSpec.BooleanValue ENABLE_CREATE_TRAINS;
    /**
     * Uses -1 as a marker meaning follow Create's train top speed. The range defined for it starts
     * at -1 so that this marker is accepted rather than corrected.
     */
    public static ModConfigSpec.DoubleValue BEARING_AXLE_MAX_SPEED;
    /**
     * Takes the same -1 marker, which here leaves only the physics ceiling of 200 named in its
     * description.
     */
    public static ModConfigSpec.DoubleValue TRAIN_MAX_SPEED;
    public static ModConfigSpec.BooleanValue GEARING_ENABLED;
    public static ModConfigSpec.DoubleValue GEARING_OVERDRIVE_SCALE;
    public static ModConfigSpec.BooleanValue GEARING_CAP_AT_CREATE_TOP_SPEED;
    public static ModConfigSpec.IntValue MAX_BOGEYS_PER_CARRIAGE;
    public static ModConfigSpec.BooleanValue STATION_LOAD_CHUNKS;
    public static ModConfigSpec.DoubleValue DYNAMICS_REFERENCE_MASS;
    public static ModConfigSpec.DoubleValue DYNAMICS_BASE_ACCELERATION;
    public static ModConfigSpec.DoubleValue DYNAMICS_BASE_DECELERATION;
    public static ModConfigSpec.DoubleValue DYNAMICS_ROLLING_RESISTANCE;
    public static ModConfigSpec.BooleanValue SLOPE_EFFECTS_ENABLED;
    public static ModConfigSpec.BooleanValue WRENCH_RELOCATION_ENABLED;
    public static ModConfigSpec.BooleanValue WRENCH_RELOCATION_DERAILED_ONLY;
    public static ModConfigSpec.IntValue RAIL_SEARCH_RADIUS;
    public static ModConfigSpec.DoubleValue DERAIL_MAX_TILT_DEGREES;
    public static ModConfigSpec.BooleanValue DERAIL_ON_EXTERNAL_FORCE;
    public static ModConfigSpec.DoubleValue DERAIL_EXTERNAL_LIFT_RATIO;
    public static ModConfigSpec.DoubleValue DERAIL_STAFF_LIFT_RATIO;
    public static ModConfigSpec.BooleanValue DERAIL_ON_CURVE;
    public static ModConfigSpec.BooleanValue DERAIL_AT_TRACK_END;
    public static ModConfigSpec.DoubleValue BUFFER_STOP_SPEED;
    public static ModConfigSpec.DoubleValue DERAILED_SLIP_FACTOR;
    public static ModConfigSpec.DoubleValue DERAIL_COLLISION_SPEED;
    public static ModConfigSpec.BooleanValue DERAIL_COUPLED_COLLISION;
    public static ModConfigSpec.BooleanValue AUTO_RERAIL_ENABLED;
    public static ModConfigSpec.DoubleValue AUTO_RERAIL_MAX_SPEED;

    /** Boiler temperatures, in Celsius, and warmup. */
    public static ModConfigSpec.DoubleValue AMBIENT_TEMPERATURE_C;
    public static ModConfigSpec.DoubleValue WORKING_TEMPERATURE_C;
    /**
     * Counted in game ticks, 20 per second at the normal tick rate, so the default of 1800 is 90
     * seconds.
     */
    public static ModConfigSpec.IntValue WARMUP_TICKS;
    /**
     * Added on top of WARMUP_TICKS for each size level above 3, per its description. With the
     * defaults, a size-5 boiler warms up for 1800 + 2 × 333 = 2466 ticks.
     */
    public static ModConfigSpec.IntValue WARMUP_PER_SIZE_LEVEL_TICKS;
    /** Stress units a boiler feeds the kinetic network per level at full pressure. */
    public static ModConfigSpec.DoubleValue SU_PER_LEVEL;
    /** Fraction of full burn a lit boiler keeps at master signal 15. */
    public static ModConfigSpec.DoubleValue BANKED_BURN_FRACTION;
    /** Scale on how fast fuel burns, water use and pressure rules untouched. */
    public static ModConfigSpec.DoubleValue BURN_RATE_SCALE;
    /** Most body blocks a boiler may grow to along its length before it stops working. */
    public static ModConfigSpec.IntValue BOILER_MAX_LENGTH;
    /** Highest level a boiler can reach, whatever its size or fire. */
    public static ModConfigSpec.IntValue BOILER_MAX_LEVEL;
    /** Tallest working smokestack column, and the height smoke keeps climbing to. */
    public static ModConfigSpec.IntValue SMOKESTACK_MAX_HEIGHT;
    /** Levels each firebox adds to the fire limit, by fuel class. */
    public static ModConfigSpec.IntValue FIRE_LEVELS_POOR;
    /**
     * Defaults rise 2, 3, 4 from poor to premium. Each value has its own range of 1 to 16, so the
     * spec accepts any order among the three.
     */
    public static ModConfigSpec.IntValue FIRE_LEVELS_NORMAL;
    public static ModConfigSpec.IntValue FIRE_LEVELS_PREMIUM;
    /** Extra pull and draw per wheel pair after the first. */
    public static ModConfigSpec.DoubleValue WHEEL_PAIR_BONUS;
    /** Burn-time thresholds splitting poor, normal and premium fuel. */
    public static ModConfigSpec.IntValue POOR_FUEL_BURN_LIMIT;
    /**
     * With the defaults, fuel burning up to 400 ticks is poor, fuel burning more than 3200 is
     * premium, and anything in between is normal. A fuel burning 1600 ticks therefore counts as
     * normal unless a tag says otherwise.
     */
    public static ModConfigSpec.IntValue PREMIUM_FUEL_BURN_LIMIT;
    /** Pooled water in the body. */
    public static ModConfigSpec.IntValue BODY_WATER_CAPACITY;
    /** Capacity of one injector tank. */
    public static ModConfigSpec.IntValue INJECTOR_TANK_CAPACITY;
    /** Pressure gained per tick. */
    public static ModConfigSpec.DoubleValue PRESSURE_RISE_PER_TICK;
    /** Pressure at which a boiler bursts. */
    public static ModConfigSpec.DoubleValue BURST_PRESSURE;
    /** Ticks before the draft chokes. */
    public static ModConfigSpec.IntValue DRAFT_CHOKE_TICKS;
    /** Ticks with low water before the crown sheet fails. */
    public static ModConfigSpec.IntValue CROWN_SHEET_TICKS;
    /**
     * Multiplier a Bearing pushing against its own train applies to its stress
     * impact.
     */
    public static ModConfigSpec.DoubleValue OPPOSED_STRESS_FACTOR;

    /** Decay time of an Analog Controller, in ticks. */
    public static ModConfigSpec.IntValue ANALOG_DECAY_TICKS;

    /** Stress units every powered Transmission costs its network. */
    public static ModConfigSpec.DoubleValue TRANSMISSION_SU_IMPACT;

    /** Stress units the Turntable Bearing costs per RPM of plate speed. */
    public static ModConfigSpec.DoubleValue TURNTABLE_SU_IMPACT;

    /** Farthest two paired Steel Cable knots may be apart, blocks. */
    public static ModConfigSpec.DoubleValue STEEL_CABLE_MAX_RANGE;

    /** Ticks between Knuckle Coupler scans. */
    public static ModConfigSpec.IntValue KNUCKLE_SCAN_INTERVAL;

    /** Farthest two paired Loconautics Hose nozzles may be apart, blocks. */
    public static ModConfigSpec.IntValue HOSE_MAX_LENGTH;

    /**
     * Settings for pushing sub-levels away from explosions, all in explosions.sub_level_push. The
     * radius multiplier accepts 0 to 100, the strength 0 to 1000 and the upward part 0 to 10.
     */
    public static ModConfigSpec.BooleanValue EXPLOSION_SUBLEVEL_PUSH_ENABLED;
    public static ModConfigSpec.DoubleValue EXPLOSION_SUBLEVEL_PUSH_RADIUS_MULTIPLIER;
    public static ModConfigSpec.DoubleValue EXPLOSION_SUBLEVEL_PUSH_STRENGTH;
    public static ModConfigSpec.DoubleValue EXPLOSION_SUBLEVEL_PUSH_UPWARD;

    /**
     * Defined only when the createbigcannons mod is loaded. Without it these three fields stay
     * null, and calling get() on one of them throws a NullPointerException.
     */
    public static ModConfigSpec.BooleanValue CBC_DERAIL_ENABLED;
    public static ModConfigSpec.BooleanValue CBC_RECOIL_ENABLED;
    public static ModConfigSpec.BooleanValue CBC_GLOBAL_KNOCKBACK_ENABLED;

    /** Lets a computer drive trains, signals, points and turntables by id. */
    public static ModConfigSpec.BooleanValue CC_REMOTE_CONTROL;

    /**
     * Patch toggles in the patch section, all three defaulting to true.
     */
    public static ModConfigSpec.BooleanValue enableRollerPatch;
    public static ModConfigSpec.BooleanValue enablePloughPatch;
    public static ModConfigSpec.BooleanValue requireMaterialConsumption;

    /** Smoke particles one smokestack spawns per tick at full power. */
    public static ModConfigSpec.DoubleValue SMOKESTACK_PARTICLES_PER_TICK;

    /**
     * Client-side smoke throttling. While adaptive is on, smoke is reduced when the frame rate
     * falls below SMOKESTACK_TARGET_FPS, which ranges from 20 to 240 with a default of 60.
     */
    public static ModConfigSpec.BooleanValue SMOKESTACK_ADAPTIVE;
    public static ModConfigSpec.IntValue SMOKESTACK_TARGET_FPS;

    /** Temperature gauge unit and the working needle's noise, both client-only. */
    public static ModConfigSpec.EnumValue<TemperatureUnit> TEMPERATURE_UNIT;
    /**
     * Defined in the client spec, so each player sets it for their own gauges. It ranges from 0 to
     * 20 degrees with a default of 1.2.
     */
    public static ModConfigSpec.DoubleValue DIAL_WOBBLE_DEGREES;

    /**
     * Choices for the temperature gauge's display unit. defineEnum stores the chosen constant by
     * name, so renaming a constant changes what existing config files must contain.
     */
    public enum TemperatureUnit {
        CELSIUS,
        FAHRENHEIT,
        KELVIN
    }

    /**
     * Both are built once in the static block. A handle's value can be read only after NeoForge
     * has loaded its spec from the config file, and reading it before then fails.
     */
    public static final ModConfigSpec SERVER_SPEC;
    public static final ModConfigSpec CLIENT_SPEC;

    static {
        // Each spec gets its own builder, which keeps server and client entries in separate files.
        // An entry defined on the wrong builder would land in the other spec.
        ModConfigSpec.Builder serverBuilder = new ModConfigSpec.Builder();
        defineServer(serverBuilder);
        SERVER_SPEC = serverBuilder.build();

        ModConfigSpec.Builder clientBuilder = new ModConfigSpec.Builder();
        defineClient(clientBuilder);
        // BogeyRenderConfig adds its entries to the client builder after defineClient does. It has
        // to run before build() on the next line, because build() fixes what CLIENT_SPEC contains.
        BogeyRenderConfig.define(clientBuilder);
        CLIENT_SPEC = clientBuilder.build();
    }

    private LoconauticsConfig() {
    }

    /**
     * Defines the server settings section by section. Every push is matched by a pop before the
     * next top-level section opens; a missing pop would nest every later section under the open
     * one and change all their paths in the file.
     */
    private static void defineServer(ModConfigSpec.Builder BUILDER) {
        // translation() sets the key for the next entry only, which here is the section opened by
        // push. The section title and each value inside it therefore need their own translation
        // calls.
        BUILDER.translation(TRANSLATION_PREFIX + "foundation").push("foundation");
        ENABLE_SABLE_TRAINS = BUILDER
                .comment("Lets a Station assemble Loconautics physics Trains.")
                .translation(TRANSLATION_PREFIX + "foundation.enableSableTrains")
                .define("enableSableTrains", true);
        ENABLE_CREATE_TRAINS = BUILDER
                .comment("Lets a Station assemble regular Create Trains.")
                .translation(TRANSLATION_PREFIX + "foundation.enableCreateTrains")
                .define("enableCreateTrains", true);
        BUILDER.pop();

        BUILDER.translation(TRANSLATION_PREFIX + "train").push("train");
        // defineInRange takes the name, default, minimum and maximum. A value outside -1 to 1000
        // in the file is corrected on load, while -1 survives as the follow-Create marker.
        BEARING_AXLE_MAX_SPEED = BUILDER
                .comment("Top speed at 256 RPM with the Bearing Axle in gear 0. -1 follows Create's train top speed.")
                .translation(TRANSLATION_PREFIX + "train.bearingAxleMaxSpeed")
                .defineInRange("bearingAxleMaxSpeed", -1.0D, -1.0D, 1000.0D);
        TRAIN_MAX_SPEED = BUILDER
                .comment("Hard ceiling on any Train's speed, overdrive included. -1 leaves only the physics safety ceiling of 200.")
                .translation(TRANSLATION_PREFIX + "train.trainMaxSpeed")
                .defineInRange("trainMaxSpeed", -1.0D, -1.0D, 1000.0D);
        // Gearing nests under train, so its keys live at train.gearing. The pop after
        // capAtCreateTopSpeed returns to train, which puts maxBogeysPerCarriage directly in train.
        BUILDER.translation(TRANSLATION_PREFIX + "train.gearing").push("gearing");
        GEARING_ENABLED = BUILDER
                .comment("Lets a redstone signal into a Bearing Axle shift it into an overdrive gear. Off, every axle stays in gear 0.")
                .translation(TRANSLATION_PREFIX + "train.gearing.enabled")
                .define("enabled", true);
        // Ranges from 0 to 100 with a default of 1.0. At 0, by its description, spare SU buys no
        // extra speed in the top gear.
        GEARING_OVERDRIVE_SCALE = BUILDER
                .comment("How much top speed each spare SU of the kinetic network buys in the highest gear.",
                        "Raise it and a small network reaches silly speeds, lower it and overdrive needs a bigger build.")
                .translation(TRANSLATION_PREFIX + "train.gearing.overdriveScale")
                .defineInRange("overdriveScale", 1.0D, 0.0D, 100.0D);
        GEARING_CAP_AT_CREATE_TOP_SPEED = BUILDER
                .comment("Keeps every gear under Create's train top speed. Gears then only reach that speed at a lower RPM.")
                .translation(TRANSLATION_PREFIX + "train.gearing.capAtCreateTopSpeed")
                .define("capAtCreateTopSpeed", false);
        BUILDER.pop();
        // Allows 1 to 16 bogeys per carriage with a default of 2, and has no description text.
        MAX_BOGEYS_PER_CARRIAGE = BUILDER
                .translation(TRANSLATION_PREFIX + "train.maxBogeysPerCarriage")
                .defineInRange("maxBogeysPerCarriage", 2, 1, 16);
        BUILDER.translation(TRANSLATION_PREFIX + "train.station").push("station");
        STATION_LOAD_CHUNKS = BUILDER
                .translation(TRANSLATION_PREFIX + "train.station.loadChunksWhileStopped")
                .define("loadChunksWhileStopped", true);
        BUILDER.pop();
        BUILDER.translation(TRANSLATION_PREFIX + "train.dynamics").push("dynamics");
        // Per the descriptions, acceleration is baseAcceleration × referenceMass / consist mass.
        // With the defaults, an 800-mass consist gets 3.0 × 400 / 800 = 1.5 and a 200-mass consist
        // gets 6.0.
        DYNAMICS_REFERENCE_MASS = BUILDER
                .comment("The consist mass that gets exactly baseAcceleration. Lighter accelerates harder, heavier softer.",
                        "Rolling resistance is weighed against it too.")
                .translation(TRANSLATION_PREFIX + "train.dynamics.referenceMass")
                .defineInRange("referenceMass", 400.0D, 1.0D, 1_000_000.0D);
        DYNAMICS_BASE_ACCELERATION = BUILDER
                .comment("How hard a consist of exactly referenceMass pulls away. Scaled by referenceMass / consist mass.")
                .translation(TRANSLATION_PREFIX + "train.dynamics.baseAcceleration")
                .defineInRange("baseAcceleration", 3.0D, 0.0D, 1000.0D);
        // Unlike acceleration, braking is not scaled by mass, so every consist brakes at the same
        // rate whatever it carries.
        DYNAMICS_BASE_DECELERATION = BUILDER
                .comment("How hard the brakes bite, the same number whatever the train is hauling.")
                .translation(TRANSLATION_PREFIX + "train.dynamics.baseDeceleration")
                .defineInRange("baseDeceleration", 3.0D, 0.0D, 1000.0D);
        // At 0, per its description, an unpowered and unbraked car never loses speed on its own.
        DYNAMICS_ROLLING_RESISTANCE = BUILDER
                .comment("How hard a car with no power and no brake slows down on its own.",
                        "Raise it and a shunted car coasts a shorter distance, 0 lets it roll forever.",
                        "Scaled by the car's mass against referenceMass, so a loaded car drags harder.")
                .translation(TRANSLATION_PREFIX + "train.dynamics.rollingResistance")
                .defineInRange("rollingResistance", 0.6D, 0.0D, 1000.0D);
        // Defaults to true. When off, every grade costs the same stress as flat track, per its
        // description.
        SLOPE_EFFECTS_ENABLED = BUILDER
                .comment("Turn off to climb any grade at flat track stress.")
                .translation(TRANSLATION_PREFIX + "train.dynamics.slopeEffects")
                .define("slopeEffects", true);
        BUILDER.pop();
        BUILDER.translation(TRANSLATION_PREFIX + "train.relocation").push("relocation");
        WRENCH_RELOCATION_ENABLED = BUILDER
                .translation(TRANSLATION_PREFIX + "train.relocation.enabled")
                .define("enabled", true);
        WRENCH_RELOCATION_DERAILED_ONLY = BUILDER
                .translation(TRANSLATION_PREFIX + "train.relocation.derailedOnly")
                .define("derailedOnly", false);
        // These two pops close relocation and then train, returning to the root before track
        // opens.
        BUILDER.pop();
        BUILDER.pop();

        BUILDER.translation(TRANSLATION_PREFIX + "track").push("track");
        RAIL_SEARCH_RADIUS = BUILDER
                .translation(TRANSLATION_PREFIX + "track.railSearchRadius")
                .defineInRange("railSearchRadius", 3, 0, 16);
        BUILDER.translation(TRANSLATION_PREFIX + "track.derailment").push("derailment");
        // Measured in degrees from level, from 0 to 180. At 180 no lean exceeds the limit, which
        // is why the description says a Train stays on a trackway that has rolled right over.
        DERAIL_MAX_TILT_DEGREES = BUILDER
                .comment("How far the rail under a Train may lean away from level before the Train falls off it.",
                        "Set it to 180 and a Train rides a trackway that has rolled right over.")
                .translation(TRANSLATION_PREFIX + "track.derailment.maxTiltDegrees")
                .defineInRange("maxTiltDegrees", 55.0D, 0.0D, 180.0D);
        DERAIL_ON_EXTERNAL_FORCE = BUILDER
                .comment("On, a strong enough upward push such as the Physics Staff lifts a Train off the rail. Off, nothing can lift it off.")
                .translation(TRANSLATION_PREFIX + "track.derailment.derailOnExternalForce")
                .define("derailOnExternalForce", true);
        // The minimum of 1 means a pull must at least match the carriage's own weight. The default
        // of 100 requires a hundredfold pull, held for 5 ticks.
        DERAIL_EXTERNAL_LIFT_RATIO = BUILDER
                .comment("How many times its own weight an upward pull such as a rope must lift a Carriage with, for 5 ticks, before it leaves the rail.")
                .translation(TRANSLATION_PREFIX + "track.derailment.externalLiftRatio")
                .defineInRange("externalLiftRatio", 100.0D, 1.0D, 1000.0D);
        // Unlike externalLiftRatio, this range starts at 0, the value its description reserves for
        // never lifting a Carriage off.
        DERAIL_STAFF_LIFT_RATIO = BUILDER
                .comment("The same limit while the Physics Staff drags a Carriage. At 0 the Physics Staff never lifts a Carriage off the rail.")
                .translation(TRANSLATION_PREFIX + "track.derailment.staffLiftRatio")
                .defineInRange("staffLiftRatio", 25.0D, 0.0D, 1000.0D);
        // Defaults to false, which keeps the spring-lean model in which wheels stay on the rail
        // through curves.
        DERAIL_ON_CURVE = BUILDER
                .comment("Off, a car leans outward on its springs in a curve and its wheels stay on the rail. On, the wheels lift from the real overturning force and a car taken too fast tips off.")
                .define("derailOnCurve", false);
        DERAIL_AT_TRACK_END = BUILDER
                .translation(TRANSLATION_PREFIX + "track.derailment.derailAtTrackEnd")
                .define("derailAtTrackEnd", true);
        // Compared in blocks per second. With the default of 2.0, a carriage reaching a track end
        // at 1.5 stops there, while one arriving at 3 runs off.
        BUFFER_STOP_SPEED = BUILDER
                .comment("A Carriage reaching a track end slower than this, in blocks per second, stops at the end like a Create Train. Faster, it runs off.")
                .translation(TRANSLATION_PREFIX + "track.derailment.bufferStopSpeed")
                .defineInRange("bufferStopSpeed", 2.0D, 0.0D, 100.0D);
        DERAILED_SLIP_FACTOR = BUILDER
                .translation(TRANSLATION_PREFIX + "track.derailment.derailedSlipFactor")
                .defineInRange("derailedSlipFactor", 0.25D, 0.0D, 1.0D);
        // With the default of 8.0, a carriage whose speed changes by 8 or less in a hit stays on
        // the rail. Because the lighter side takes most of the change, a light car struck by a
        // heavy train crosses the limit first.
        DERAIL_COLLISION_SPEED = BUILDER
                .comment("Speed change in blocks per second a Carriage can take from hitting another Train before it leaves the rail.",
                        "The lighter side of a hit takes most of the change, so shunting stays on the rail and a fast hit does not.")
                .translation(TRANSLATION_PREFIX + "track.derailment.collisionDerailSpeed")
                .defineInRange("collisionDerailSpeed", 8.0D, 0.0D, 1000.0D);
        // Off by default. Carriages in the same Train then do not derail each other when they hit.
        DERAIL_COUPLED_COLLISION = BUILDER
                .comment("Lets two Carriages coupled into the same Train derail each other when they hit.")
                .translation(TRANSLATION_PREFIX + "track.derailment.coupledCollisionDerail")
                .define("coupledCollisionDerail", false);
        BUILDER.pop();
        BUILDER.translation(TRANSLATION_PREFIX + "track.rerail").push("rerail");
        AUTO_RERAIL_ENABLED = BUILDER
                .translation(TRANSLATION_PREFIX + "track.rerail.autoRerailEnabled")
                .define("autoRerailEnabled", true);
        AUTO_RERAIL_MAX_SPEED = BUILDER
                .translation(TRANSLATION_PREFIX + "track.rerail.autoRerailMaxSpeed")
                .defineInRange("autoRerailMaxSpeed", 0.5D, 0.0D, 1000.0D);
        BUILDER.pop();
        BUILDER.pop();

        // The boiler section and its pressure and failure subsections have no translation keys.
        // Ambient temperature accepts -100 to 1000 °C with a default of 20, and working
        // temperature accepts 0 to 2000 °C with a default of 200.
        BUILDER.push("boiler");
        AMBIENT_TEMPERATURE_C = BUILDER
                .defineInRange("ambientTemperatureC", 20.0D, -100.0D, 1000.0D);
        WORKING_TEMPERATURE_C = BUILDER
                .defineInRange("workingTemperatureC", 200.0D, 0.0D, 2000.0D);
        // Ranges from 20 ticks, one second, to 72000 ticks, one hour at 20 ticks per second.
        WARMUP_TICKS = BUILDER.defineInRange("warmupTicks", 1800, 20, 72000);
        WARMUP_PER_SIZE_LEVEL_TICKS = BUILDER
                .comment("Extra warmup ticks for each size level above 3.")
                .defineInRange("warmupPerSizeLevelTicks", 333, 0, 72000);
        // Per its description, this amount is given per level at full pressure. With the default
        // of 16384, a level-12 boiler gives 12 × 16384 = 196608 SU.
        SU_PER_LEVEL = BUILDER
                .comment("Stress units a boiler gives for each level at full pressure.")
                .defineInRange("suPerLevel", 16384.0D, 0.0D, 1_000_000.0D);
        // At the default of 0.05, a boiler banked by a master signal of 15 burns one twentieth of
        // its full rate.
        BANKED_BURN_FRACTION = BUILDER
                .comment("Share of full burn a lit boiler keeps when its master signal is 15.")
                .defineInRange("bankedBurnFraction", 0.05D, 0.0D, 1.0D);
        // The minimum of 0.05 keeps the burn rate above zero. At 2.0, fuel burns twice as fast, so
        // each item lasts half as long.
        BURN_RATE_SCALE = BUILDER
                .comment("Multiplies how fast a lit boiler burns fuel. Water use and pressure are not changed.")
                .defineInRange("burnRateScale", 1.0D, 0.05D, 20.0D);
        BOILER_MAX_LENGTH = BUILDER
                .comment("Most body blocks a boiler may span along its length before it stops working.",
                        "Longer boilers burn more fuel and draw more water.")
                .defineInRange("maxLength", 12, 1, 256);
        // The level is the lower of size and fire. With normal fuel, two fireboxes give 2 × 3 = 6
        // fire levels, so a boiler of size 8 runs at level 6. No boiler goes above this cap, 12 by
        // default.
        BOILER_MAX_LEVEL = BUILDER
                .comment("Highest level a boiler can reach. The level is the lowest of its size and its fire.")
                .defineInRange("maxLevel", 12, 1, 64);
        SMOKESTACK_MAX_HEIGHT = BUILDER
                .comment("Most smokestack blocks in a column before it caps and before smoke stops climbing higher.")
                .defineInRange("smokestackMaxHeight", 6, 1, 64);
        FIRE_LEVELS_POOR = BUILDER
                .comment("Levels each firebox adds to the fire limit with poor fuel like wood.")
                .defineInRange("fireLevelsPoor", 2, 1, 16);
        FIRE_LEVELS_NORMAL = BUILDER
                .comment("Levels each firebox adds to the fire limit with normal fuel like coal.")
                .defineInRange("fireLevelsNormal", 3, 1, 16);
        FIRE_LEVELS_PREMIUM = BUILDER
                .comment("Levels each firebox adds to the fire limit with premium fuel like coal blocks.")
                .defineInRange("fireLevelsPremium", 4, 1, 16);
        // At the default of 0.25, a bogey with three wheel pairs gets the bonus twice, once for
        // each pair after the first.
        WHEEL_PAIR_BONUS = BUILDER
                .comment("Extra pull and extra pool draw a boiler bogey gets for each wheel pair after the first.")
                .defineInRange("wheelPairBonus", 0.25D, 0.0D, 2.0D);
        POOR_FUEL_BURN_LIMIT = BUILDER
                .comment("Fuel that burns this many ticks or less counts as poor, unless a fuel tag says otherwise.")
                .defineInRange("poorFuelBurnLimit", 400, 1, 1_000_000);
        PREMIUM_FUEL_BURN_LIMIT = BUILDER
                .comment("Fuel that burns longer than this many ticks counts as premium, unless a fuel tag says otherwise.")
                .defineInRange("premiumFuelBurnLimit", 3200, 1, 1_000_000);
        // Body capacity may go as low as 1, while an injector tank has a minimum of 1000. Both
        // default to 8000.
        BODY_WATER_CAPACITY = BUILDER
                .defineInRange("bodyWaterCapacity", 8000, 1, 1_000_000);
        INJECTOR_TANK_CAPACITY = BUILDER
                .defineInRange("injectorTankCapacity", 8000, 1000, 1_000_000);
        // Pressure nests inside boiler, so its keys sit at boiler.pressure.
        BUILDER.push("pressure");
        // At the default of 0.0015 per tick, pressure gains 0.03 each second and 1.0 in about 667
        // ticks. burstPressure cannot be set below 1.0.
        PRESSURE_RISE_PER_TICK = BUILDER
                .defineInRange("pressureRisePerTick", 0.0015D, 0.0D, 1.0D);
        BURST_PRESSURE = BUILDER
                .defineInRange("burstPressure", 1.6D, 1.0D, 10.0D);
        // The choke delay ranges from 20 to 72000 ticks, with a default of 900, or 45 seconds.
        DRAFT_CHOKE_TICKS = BUILDER
                .defineInRange("draftChokeTicks", 900, 20, 72000);
        BUILDER.pop();
        BUILDER.push("failure");
        // Sits alone in boiler.failure. Its default of 600 ticks is 30 seconds of low water.
        CROWN_SHEET_TICKS = BUILDER.defineInRange("crownSheetTicks", 600, 20, 72000);
        BUILDER.pop();
        // Closes the boiler section itself, after pressure and failure were each closed.
        BUILDER.pop();

        // Each block gets its own subsection under blocks, and each subsection is popped before
        // the next one opens.
        BUILDER.translation(TRANSLATION_PREFIX + "blocks").push("blocks");
        BUILDER.translation(TRANSLATION_PREFIX + "blocks.bearing_axle").push("bearing_axle");
        // The range of 1 to 5 means an opposed Bearing Axle never costs less than its normal
        // stress. At the default of 1.5, an axle that would cost 100 SU costs 150.
        OPPOSED_STRESS_FACTOR = BUILDER
                .comment("Stress multiplier for a Bearing Axle pushing against the rest of its train.",
                        "Raising it makes a fight between two engines expensive instead of merely slow.")
                .translation(TRANSLATION_PREFIX + "blocks.bearing_axle.opposedStressFactor")
                .defineInRange("opposedStressFactor", 1.5D, 1.0D, 5.0D);
        BUILDER.pop();
        BUILDER.translation(TRANSLATION_PREFIX + "blocks.analog_controller").push("analog_controller");
        // Ranges from 1 to 200 ticks, with a default of 20, one second.
        ANALOG_DECAY_TICKS = BUILDER
                .translation(TRANSLATION_PREFIX + "blocks.analog_controller.decayTicks")
                .defineInRange("decayTicks", 20, 1, 200);
        BUILDER.pop();
        BUILDER.translation(TRANSLATION_PREFIX + "blocks.transmission").push("transmission");
        TRANSMISSION_SU_IMPACT = BUILDER
                .translation(TRANSLATION_PREFIX + "blocks.transmission.suImpact")
                .defineInRange("suImpact", 8.0D, 0.0D, 100.0D);
        BUILDER.pop();
        BUILDER.translation(TRANSLATION_PREFIX + "blocks.turntable_bearing").push("turntable_bearing");
        // At the default of 4.0, a plate turning at 32 RPM costs 4 × 32 = 128 SU, even when its
        // input is slower.
        TURNTABLE_SU_IMPACT = BUILDER
                .comment("Stress the Turntable Bearing costs per RPM of plate speed.",
                        "A turntable driven above its input speed is billed for the speed it turns at, not the speed it is fed.")
                .translation(TRANSLATION_PREFIX + "blocks.turntable_bearing.suImpact")
                .defineInRange("suImpact", 4.0D, 0.0D, 100.0D);
        BUILDER.pop();
        BUILDER.pop();

        BUILDER.translation(TRANSLATION_PREFIX + "items").push("items");
        BUILDER.translation(TRANSLATION_PREFIX + "items.steel_cable").push("steel_cable");
        // A double range in blocks, from 1 to 10000, with a default of 64.
        STEEL_CABLE_MAX_RANGE = BUILDER
                .translation(TRANSLATION_PREFIX + "items.steel_cable.maxRange")
                .defineInRange("maxRange", 64.0D, 1.0D, 10_000.0D);
        BUILDER.pop();
        BUILDER.pop();

        BUILDER.translation(TRANSLATION_PREFIX + "couplers").push("couplers");
        BUILDER.translation(TRANSLATION_PREFIX + "couplers.knuckle").push("knuckle");
        // By default a scan runs every 5 ticks, four times a second, and 1 scans every tick.
        KNUCKLE_SCAN_INTERVAL = BUILDER
                .translation(TRANSLATION_PREFIX + "couplers.knuckle.scanInterval")
                .defineInRange("scanInterval", 5, 1, 100);
        BUILDER.pop();
        BUILDER.pop();

        BUILDER.translation(TRANSLATION_PREFIX + "hose").push("hose");
        // An integer range of 1 to 256 blocks with a default of 28, where the steel cable range is
        // a double.
        HOSE_MAX_LENGTH = BUILDER
                .translation(TRANSLATION_PREFIX + "hose.maxLength")
                .defineInRange("maxLength", 28, 1, 256);
        BUILDER.pop();

        BUILDER.translation(TRANSLATION_PREFIX + "explosions").push("explosions");
        BUILDER.translation(TRANSLATION_PREFIX + "explosions.sub_level_push").push("sub_level_push");
        EXPLOSION_SUBLEVEL_PUSH_ENABLED = BUILDER
                .translation(TRANSLATION_PREFIX + "explosions.sub_level_push.subLevelPushEnabled")
                .define("subLevelPushEnabled", true);
        EXPLOSION_SUBLEVEL_PUSH_RADIUS_MULTIPLIER = BUILDER
                .translation(TRANSLATION_PREFIX + "explosions.sub_level_push.subLevelPushRadiusMultiplier")
                .defineInRange("subLevelPushRadiusMultiplier", 3.0D, 0.0D, 100.0D);
        EXPLOSION_SUBLEVEL_PUSH_STRENGTH = BUILDER
                .translation(TRANSLATION_PREFIX + "explosions.sub_level_push.subLevelPushStrength")
                .defineInRange("subLevelPushStrength", 2.0D, 0.0D, 1000.0D);
        EXPLOSION_SUBLEVEL_PUSH_UPWARD = BUILDER
                .translation(TRANSLATION_PREFIX + "explosions.sub_level_push.subLevelPushUpward")
                .defineInRange("subLevelPushUpward", 0.3D, 0.0D, 10.0D);
        BUILDER.pop();
        BUILDER.pop();

        BUILDER.translation(TRANSLATION_PREFIX + "compat").push("compat");
        BUILDER.translation(TRANSLATION_PREFIX + "compat.computercraft").push("computercraft");
        // Defaults to true. When off, per its description, only computers inside a train keep
        // control.
        CC_REMOTE_CONTROL = BUILDER
                .comment("Lets a computer drive any train, signal, point or turntable by id.",
                        "Off keeps control to computers inside the train.")
                .translation(TRANSLATION_PREFIX + "compat.computercraft.remoteControl")
                .define("remoteControl", true);
        BUILDER.pop();
        BUILDER.pop();

        // Checked while the class initializes, so the cannon settings appear only if the mod is
        // loaded at that moment. Pushing compat again reopens the same path, so createbigcannons
        // sits beside computercraft.
        if (ModList.get().isLoaded("createbigcannons")) {
            BUILDER.translation(TRANSLATION_PREFIX + "compat").push("compat");
            BUILDER.push("createbigcannons");
            BUILDER.push("derailment");
            CBC_DERAIL_ENABLED = BUILDER.define("derailEnabled", true);
            BUILDER.pop();
            BUILDER.push("recoil");
            CBC_RECOIL_ENABLED = BUILDER.define("recoilEnabled", true);
            BUILDER.pop();
            // Defined after recoil is popped, so it sits directly in createbigcannons. It defaults
            // to false, unlike the other two.
            CBC_GLOBAL_KNOCKBACK_ENABLED = BUILDER.define("globalKnockbackEnabled", false);
            BUILDER.pop();
            BUILDER.pop();
        }

        // DiagnosticsConfig writes its entries into this debug section of the server spec. The pop
        // that follows assumes DiagnosticsConfig leaves the builder at the debug level.
        BUILDER.push("debug");
        DiagnosticsConfig.define(BUILDER);
        BUILDER.pop();

        BUILDER.translation(TRANSLATION_PREFIX + "patch").push("patch");
        enableRollerPatch = BUILDER
                .translation(TRANSLATION_PREFIX + "patch.enableRollerPatch")
                .define("enableRollerPatch", true);
        enablePloughPatch = BUILDER
                .translation(TRANSLATION_PREFIX + "patch.enablePloughPatch")
                .define("enablePloughPatch", true);
        requireMaterialConsumption = BUILDER
                .translation(TRANSLATION_PREFIX + "patch.requireMaterialConsumption")
                .define("requireMaterialConsumption", true);
        BUILDER.pop();
    }

    /**
     * Defines the client-only settings kept in CLIENT_SPEC. Its blocks and gauges sections live in
     * a separate file from the server's sections of the same name.
     */
    private static void defineClient(ModConfigSpec.Builder BUILDER) {
        BUILDER.translation(TRANSLATION_PREFIX + "blocks").push("blocks");
        BUILDER.push("smokestack");
        // Ranges from 0.1 to 2.0 per tick at full power. At 20 ticks per second, the default of
        // 0.8 is 16 particles a second for each smokestack.
        SMOKESTACK_PARTICLES_PER_TICK = BUILDER
                .comment("Smoke particles one smokestack spawns each tick at full power, lower power spawns less.",
                        "Higher is denser smoke and costs fps, most of all with a shader pack.")
                .defineInRange("particlesPerTick", 0.8D, 0.1D, 2.0D);
        SMOKESTACK_ADAPTIVE = BUILDER
                .comment("Spawns less smoke while the fps is under the target and brings it back when the fps recovers.")
                .define("adaptiveParticles", true);
        SMOKESTACK_TARGET_FPS = BUILDER
                .comment("The fps adaptive smoke tries to hold. Higher thins the smoke sooner.")
                .defineInRange("targetFps", 60, 20, 240);
        BUILDER.pop();
        BUILDER.pop();

        BUILDER.translation(TRANSLATION_PREFIX + "gauges").push("gauges");
        // Defined without a translation key, so the file accepts only the constant names CELSIUS,
        // FAHRENHEIT or KELVIN.
        TEMPERATURE_UNIT = BUILDER.defineEnum("temperatureUnit", TemperatureUnit.CELSIUS);
        DIAL_WOBBLE_DEGREES = BUILDER
                .translation(TRANSLATION_PREFIX + "gauges.dialWobbleDegrees")
                .defineInRange("dialWobbleDegrees", 1.2D, 0.0D, 20.0D);
        BUILDER.pop();
    }
}
