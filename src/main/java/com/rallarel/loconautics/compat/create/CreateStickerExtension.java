/*
 * Exposes an optional partner sub-level UUID, null when there is none.
 */
package com.rallarel.loconautics.compat.create;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface CreateStickerExtension {
    @Nullable
    UUID loconautics$getPartnerSubLevelId();
}
