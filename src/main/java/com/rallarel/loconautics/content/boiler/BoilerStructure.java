package com.rallarel.loconautics.content.boiler;

import com.rallarel.loconautics.config.LoconauticsConfig;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Layout of one assembled boiler: the positions of its parts plus the
 * firebox heat, boiler capacity and water capacity derived from them.
 */
public record BoilerStructure(BlockPos controllerPos,
                              List<BlockPos> fireboxPositions,
                              List<BlockPos> boilerPositions,
                              @Nullable BlockPos stackPos,
                              @Nullable BlockPos injectorPos,
                              @Nullable BlockPos takeoffPos,
                              @Nullable BlockPos safetyValvePos,
                              List<BlockPos> connectorPositions,
                              float fireboxHeat,
                              float boilerCapacity,
                              int waterCapacity) {
    /** body blocks one firebox heats at optimal output */
    public static final float OPTIMAL_BODY_PER_FIREBOX = 3F;
    /** fireboxes past this add no heat */
    public static final int MAX_COUNTED_FIREBOXES = 3;
    /** body blocks past this add no capacity */
    public static final int MAX_COUNTED_BODY_BLOCKS = MAX_COUNTED_FIREBOXES * (int) OPTIMAL_BODY_PER_FIREBOX;
    public static final float FIREBOX_BODY_SHARE = 0.25F;

    public int sizeLevels() {
        return BoilerLevel.sizeLevels(boilerCapacity);
    }

    public int fireLevels(FuelGrade grade) {
        return BoilerLevel.fireLevels(fireboxHeat, grade.levelsPerFirebox());
    }

    public int level(FuelGrade grade) {
        return BoilerLevel.level(sizeLevels(), fireLevels(grade),
            LoconauticsConfig.BOILER_MAX_LEVEL.get());
    }

    /** the firebox heat that matches this boiler's capacity */
    public float optimalHeat() {
        // Three body blocks per unit of firebox heat: capacity 6 gives an optimum of 2.
        return boilerCapacity / OPTIMAL_BODY_PER_FIREBOX;
    }

    /** firebox heat relative to the optimum: 1 = optimal, 0 when there is
     *  no optimum */
    public float heatRatio() {
        float optimal = optimalHeat();
        // With capacity 0 or less the ratio is 0, so the boiler reads as underfired and never as
        // overfired.
        return optimal <= 0F ? 0F : fireboxHeat / optimal;
    }

    /** too little firebox heat for the boiler's size */
    public boolean isUnderfired() {
        return heatRatio() < 1F;
    }

    /** more firebox heat than the boiler's size needs */
    public boolean isOverfired() {
        return heatRatio() > 1F;
    }

    /** Heat ratio capped at 1. */
    public float temperatureCap() {
        // Heat 3 on capacity 6 gives ratio 1.5: cap 1 and burn multiplier 1.5. Heat 1 gives a cap
        // of 0.5 and a multiplier of 1.
        return Math.min(1F, heatRatio());
    }

    /** Heat ratio, but at least 1: only overfiring raises fuel burn. */
    public float burnMultiplier() {
        return Math.max(1F, heatRatio());
    }

    public boolean hasStack() {
        return stackPos != null;
    }

    public boolean hasWaterInlet() {
        // connectorPositions must not be null.
        return injectorPos != null || !connectorPositions.isEmpty();
    }

    public boolean hasTakeoff() {
        return takeoffPos != null;
    }

    public boolean hasSafetyValve() {
        return safetyValvePos != null;
    }
}
