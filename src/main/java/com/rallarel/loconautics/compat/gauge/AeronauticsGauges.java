/*
 * Turns Create Aeronautics propeller bearings, hot air burners and steam vents into gauge text and
 * gauge fractions. The three source methods name the block entity class that each family of
 * readings serves. Each reading checks its block entity's type with a pattern match and returns
 * null for any other type. Text readings use the US locale with grouping separators, and fractions
 * are handed to GaugeMetric.over with a full-scale value.
 */
package com.rallarel.loconautics.compat.gauge;

import com.rallarel.loconautics.content.controls.panelgauge.GaugeMetric;

import dev.eriksonn.aeronautics.config.AeroConfig;
import dev.eriksonn.aeronautics.content.blocks.hot_air.hot_air_burner.HotAirBurnerBlockEntity;
import dev.eriksonn.aeronautics.content.blocks.hot_air.steam_vent.SteamVentBlockEntity;
import dev.eriksonn.aeronautics.content.blocks.propeller.bearing.propeller_bearing.PropellerBearingBlockEntity;

import java.util.List;
import java.util.Locale;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Gauge readings for Create Aeronautics machines: propeller bearings, hot air burners and steam
 * vents, read directly through their block entities' getters.
 */
public final class AeronauticsGauges {
    private AeronauticsGauges() {
    }

    public static List<Class<? extends BlockEntity>> bearingSources() {
        return List.of(PropellerBearingBlockEntity.class);
    }

    public static List<Class<? extends BlockEntity>> hotAirSources() {
        return List.of(HotAirBurnerBlockEntity.class);
    }

    public static List<Class<? extends BlockEntity>> steamSources() {
        return List.of(SteamVentBlockEntity.class);
    }

    @Nullable
    public static String bearingRpm(final BlockEntity be) {
        // The absolute value makes reverse rotation read the same as forward, so a speed of
        // -1234.6 formats as "1,235 RPM".
        return be instanceof final PropellerBearingBlockEntity bearing
                ? String.format(Locale.US, "%,.0f RPM", Math.abs(bearing.getRotationSpeed())) : null;
    }

    @Nullable
    public static Float bearingSpeedFraction(final BlockEntity be) {
        // Scaled against a fixed 256 RPM.
        return be instanceof final PropellerBearingBlockEntity bearing
                ? GaugeMetric.over(Math.abs(bearing.getRotationSpeed()), 256.0F) : null;
    }

    @Nullable
    public static String bearingThrust(final BlockEntity be) {
        // Thrust is shown as a magnitude with one decimal, so -12.34 reads "12.3".
        return be instanceof final PropellerBearingBlockEntity bearing
                ? String.format(Locale.US, "%,.1f", Math.abs(bearing.getThrust())) : null;
    }

    @Nullable
    public static String bearingAirflow(final BlockEntity be) {
        // Airflow follows the same pattern as thrust: sign dropped, one decimal and grouping, so
        // 1500.25 reads "1,500.3".
        return be instanceof final PropellerBearingBlockEntity bearing
                ? String.format(Locale.US, "%,.1f", Math.abs(bearing.getAirflow())) : null;
    }

    @Nullable
    public static String hotAirOutput(final BlockEntity be) {
        return be instanceof final HotAirBurnerBlockEntity burner
                ? String.format(Locale.US, "%,.0f", burner.getGasOutput()) : null;
    }

    @Nullable
    public static Float hotAirFraction(final BlockEntity be) {
        // The full-scale value is the server config's maximum hot air for a burner, read on every
        // call. The gas output is cast to float to match that call.
        return be instanceof final HotAirBurnerBlockEntity burner
                ? GaugeMetric.over((float) burner.getGasOutput(),
                        AeroConfig.server().blocks.hotAirBurnerMaxHotAir.get()) : null;
    }

    @Nullable
    public static String steamOutput(final BlockEntity be) {
        // Vent output is rounded to a whole number with grouping, so 1234.6 reads "1,235".
        return be instanceof final SteamVentBlockEntity vent
                ? String.format(Locale.US, "%,.0f", vent.getGasOutput()) : null;
    }

    @Nullable
    public static Float steamFraction(final BlockEntity be) {
        // This is measured against the steam vent's own configured maximum, not the burner's.
        return be instanceof final SteamVentBlockEntity vent
                ? GaugeMetric.over((float) vent.getGasOutput(),
                        AeroConfig.server().blocks.steamVentMaxHotAir.get()) : null;
    }

}
