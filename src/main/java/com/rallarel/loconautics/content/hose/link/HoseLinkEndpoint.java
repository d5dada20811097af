package com.rallarel.loconautics.content.hose.link;

import com.rallarel.loconautics.content.steelcable.SteelCableHolder;

import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * A strand holder that hoses link to, offering a fluid sink to the hose's other end.
 */
public interface HoseLinkEndpoint extends SteelCableHolder {

    /** The handler a hose could push into, or null if there is none */
    @Nullable
    IFluidHandler linkSink();

    /** Hose endpoints accept fluid links but not plain cables */
    @Override
    default boolean acceptsFluidLinks() {
        // Every endpoint accepts fluid links unless an implementation overrides this.
        return true;
    }
    @Override
    default boolean acceptsPlainCables() {
        return false;
    }
}
