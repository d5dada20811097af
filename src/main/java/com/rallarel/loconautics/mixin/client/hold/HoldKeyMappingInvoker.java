package com.rallarel.loconautics.mixin.client.hold;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the private release() method of a key mapping.
 */
@Mixin(KeyMapping.class)
public interface HoldKeyMappingInvoker {

    /**
     * Mixin generates the body; callers cast a KeyMapping to this interface to call it.
     */
    @Invoker("release")
    void invokeRelease();

}
