/*
 * Generated getters that read a ModularGuiLineBuilder's private target line, font and x/y
 * position; Mixin supplies each body at runtime.
 */
package com.rallarel.loconautics.mixin.client.gui;

import com.simibubi.create.foundation.gui.ModularGuiLine;
import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;

import net.minecraft.client.gui.Font;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes internal fields of {@link ModularGuiLineBuilder}.
 */
@Mixin(ModularGuiLineBuilder.class)
public interface ModularGuiLineBuilderAccessor {

    @Accessor("target")
    ModularGuiLine loconautics$getTarget();

    @Accessor("font")
    Font loconautics$getFont();

    /**
     * x and y are the builder's stored position fields, returned as they stand.
     */
    @Accessor("x")
    int loconautics$getX();

    @Accessor("y")
    int loconautics$getY();
}
