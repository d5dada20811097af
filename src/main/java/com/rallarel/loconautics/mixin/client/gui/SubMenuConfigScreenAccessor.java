/*
 * Gives read access to a config sub-menu screen's private title string and its list of entries,
 * both implemented by Mixin at runtime.
 */
package com.rallarel.loconautics.mixin.client.gui;

import net.createmod.catnip.config.ui.ConfigScreenList;
import net.createmod.catnip.config.ui.SubMenuConfigScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link SubMenuConfigScreen}'s private {@code title} and {@code list} fields.
 */
@Mixin(value = SubMenuConfigScreen.class, remap = false)
public interface SubMenuConfigScreenAccessor {

    @Accessor("title")
    String loconautics$getTitle();

    @Accessor("list")
    ConfigScreenList loconautics$getList();
}
