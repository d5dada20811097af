/*
 * Fires a Create honey spray along +x at a fake player four blocks away and checks that exactly
 * one slowness effect reaches it. The anonymous FakePlayer records each effect given to addEffect
 * before passing it on to the normal handling. Because of that, every application is counted, even
 * one the player would merge or reject. The target is discarded in finally, so a failed assertion
 * does not leave it in the shared level.
 */
package com.rallarel.loconautics.content.hose.spray.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.hose.spray.entity.HoseSprayEntity;
import com.simibubi.create.AllFluids;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.fluids.FluidStack;
import org.junit.jupiter.api.Test;

class HoneySprayTest {

    @Test
    void createsHoneySprayedOnAPlayerSlowsIt() {
        ServerLevel level = TestServer.level();
        List<MobEffectInstance> effects = new ArrayList<>();
        FakePlayer target = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "sticky")) {
            @Override
            public boolean addEffect(MobEffectInstance effect) {
                effects.add(effect);
                return super.addEffect(effect);
            }
        };
        target.setPos(4720.5, 64, 0.5);
        level.addFreshEntity(target);
        try {
            // Starts at x 4716.5, four blocks west of the target at 4720.5. It is one block higher
            // than the target's feet, so the spray meets the player's body.
            HoseSprayEntity spray = HoseSprayEntity.launch(level, new Vec3(4716.5, 65, 0.5), new Vec3(1, 0, 0),
                    new FluidStack(AllFluids.HONEY.get(), 10), 1.0f, null);
            // At most 20 ticks, ending early once the spray dies on impact.
            for (int i = 0; i < 20 && spray.isAlive(); i++) TestServer.tick(1);

            // A spray that hit the player on several ticks would add more than one effect.
            assertEquals(1, effects.size(), "one hit, one effect");
            assertEquals(MobEffects.MOVEMENT_SLOWDOWN, effects.get(0).getEffect());
        } finally {
            target.discard();
        }
    }
}
