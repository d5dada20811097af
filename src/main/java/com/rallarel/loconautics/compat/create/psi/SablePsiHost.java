/*
 * Link state a portable storage interface keeps: partner block position, partner sub-level UUID or
 * null, whether linked, and a stored distance, all through loconautics$ methods.
 */
package com.rallarel.loconautics.compat.create.psi;

import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

public interface SablePsiHost {
    void loconautics$link(@Nullable UUID partnerSubLevel, BlockPos partnerPos);

    void loconautics$unlink();

    boolean loconautics$linked();

    @Nullable
    UUID loconautics$partnerSubLevel();

    @Nullable
    BlockPos loconautics$partnerPos();

    void loconautics$setDistance(float distance);

    float loconautics$distance();
}
