/*
 * Answers whether a shader pack is active by calling the Iris API through reflection. When the
 * class loads, the static fields are filled in order: LOADED checks for either mod id, API holds
 * the instance from getInstance, and IN_USE holds the isShaderPackInUse method. IN_USE reads API
 * while it is being set, so that field must stay below API. inUse then calls the cached method on
 * every query and falls back to false when any piece is missing or the call fails, logging only at
 * debug level.
 */
package com.rallarel.loconautics.foundation.particle;

import com.rallarel.loconautics.LoconauticsConstants;

import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

/**
 * Whether a shader pack is drawing the world. Shader packs make every particle costlier, so
 * effects thin themselves out while one is in use.
 *
 * <p>The shader mod is asked through its public API, resolved by name rather than imported, so
 * this class loads without it.
 */
public final class ShaderPacks {
    /** The shader mod's API entry point, the same class under either mod id. */
    private static final String API_CLASS = "net.irisshaders.iris.api.v0.IrisApi";

    /**
     * Read once, when the class first loads. Oculus is the older port of the same mod and ships
     * the same API.
     */
    private static final boolean LOADED = ModList.get().isLoaded("iris") || ModList.get().isLoaded("oculus");

    /**
     * The API instance, resolved once after LOADED; null when the mod is absent or its API could
     * not be found.
     */
    private static final Object API = resolveApi();

    /** The instance's isShaderPackInUse(); null exactly when API is null. */
    private static final Method IN_USE = API == null ? null : resolveInUse();

    /**
     * No instances; all state is static.
     */
    private ShaderPacks() {
    }

    /**
     * True while a shader pack is active. Asked live every call, since the player can switch
     * packs at any time; false without the shader mod, or when asking it fails.
     */
    public static boolean inUse() {
        // A null IN_USE covers every failed step at load time, including a missing mod.
        if (IN_USE == null) {
            return false;
        }
        try {
            // The call runs on the instance resolved from getInstance; the cast to Boolean is why
            // ClassCastException is caught.
            return (Boolean) IN_USE.invoke(API);
        } catch (ReflectiveOperationException | ClassCastException e) {
            // Logged at debug level, so a failure does not flood the log on every call.
            LoconauticsConstants.LOGGER.debug("Shader pack query failed", e);
            return false;
        }
    }

    /** IrisApi.getInstance(), or null when the mod is absent or the lookup fails. */
    private static Object resolveApi() {
        // With neither mod id loaded, no reflection runs and Class.forName is never reached.
        if (!LOADED) {
            return null;
        }
        try {
            // getInstance is static, so it is invoked with a null receiver.
            return Class.forName(API_CLASS).getMethod("getInstance").invoke(null);
        } catch (ReflectiveOperationException e) {
            LoconauticsConstants.LOGGER.debug("Shader mod API lookup failed", e);
            return null;
        }
    }

    /**
     * The API's isShaderPackInUse(), looked up on the public API type rather than on the
     * instance's class, which need not be public.
     */
    private static Method resolveInUse() {
        try {
            // A failure here leaves IN_USE null while API stays set, and inUse then always returns
            // false.
            return Class.forName(API_CLASS).getMethod("isShaderPackInUse");
        } catch (ReflectiveOperationException e) {
            LoconauticsConstants.LOGGER.debug("Shader mod API has no isShaderPackInUse", e);
            return null;
        }
    }
}
