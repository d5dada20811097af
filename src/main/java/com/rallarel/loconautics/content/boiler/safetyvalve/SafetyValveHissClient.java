/*
 * Client-only tracker that keeps at most one hiss sound per valve. The map holds valves as weak
 * keys and sounds through weak references, so neither removed block entities nor finished sounds
 * are kept alive by it. Each valve tick starts a fresh looping hiss when the valve vents and no
 * live one is playing, except in Ponder levels, and drops the entry once venting has ended and the
 * sound has stopped.
 */
package com.rallarel.loconautics.content.boiler.safetyvalve;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.createmod.ponder.api.level.PonderLevel;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class SafetyValveHissClient {

    private static final Map<SafetyValveBlockEntity, WeakReference<SafetyValveHissInstance>> ACTIVE = new WeakHashMap<>();

    private SafetyValveHissClient() {
    }

    static void tick(SafetyValveBlockEntity valve, boolean venting) {
        WeakReference<SafetyValveHissInstance> ref = ACTIVE.get(valve);
        SafetyValveHissInstance hiss = ref == null ? null : ref.get();
        if (venting && !(valve.getLevel() instanceof PonderLevel)) {
            // A hiss stops itself when venting ends, and a stopped instance never plays again, so
            // a restart needs a new instance.
            if (hiss == null || hiss.isStopped()) {
                hiss = new SafetyValveHissInstance(valve);
                ACTIVE.put(valve, new WeakReference<>(hiss));
                Minecraft.getInstance().getSoundManager().play(hiss);
            }
        } else if (!venting && hiss != null && hiss.isStopped()) {
            ACTIVE.remove(valve);
        }
    }
}
