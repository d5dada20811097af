/*
 * Plays a looping engine sound at the block's center that follows the engine's shown spin. Each
 * tick sets pitch and volume from the spin, and stops the sound once the block entity is removed
 * or the engine is off and almost still. Volume is also thinned when many engines are near the
 * camera, using a count per game tick held in static fields shared by every instance.
 */
package com.rallarel.loconautics.content.combustion;

import com.rallarel.loconautics.registry.LoconauticsSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** The engine's own mechanical thrum rises and falls with its speed. */
@OnlyIn(Dist.CLIENT)
public class SmallEngineSound extends AbstractTickableSoundInstance {
    private static final float FULL_VOLUME = 0.8f;
    /** Share of full volume at the lowest spin. */
    private static final float QUIET_SHARE = 0.25f;
    /** Pitch range from stopped to full throttle. */
    private static final float SLOW_PITCH = 0.55f;
    private static final float FULL_PITCH = 1.05f;
    private static final float FADE_BELOW = 0.12f;
    private static final int LOUD_ENGINES = 6;
    private static final double CROWD_RANGE = 24;

    /**
     * Shared by all instances: the game tick being counted, the nearby count building up during
     * it, and the finished count from the tick before, which sets the volume share.
     */
    private static long countedAt = -1;
    private static int counting;
    private static int crowd;

    private final SmallEngineBlockEntity engine;
    private float spin;

    public SmallEngineSound(SmallEngineBlockEntity engine) {
        super(LoconauticsSounds.SMALL_ENGINE_LOOP.get(), SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
        this.engine = engine;
        looping = true;
        delay = 0;
        // Starts almost silent; the first tick raises it from the spin.
        volume = 0.0001f;
        x = engine.getBlockPos().getX() + 0.5;
        y = engine.getBlockPos().getY() + 0.5;
        z = engine.getBlockPos().getZ() + 0.5;
    }

    @Override
    public void tick() {
        if (engine.isRemoved()) {
            stop();
            return;
        }
        spin = engine.getShownSpin();
        // An engine that is off keeps sounding while it spins down, and ends only once spin
        // reaches 0.002 or less.
        if (!engine.isRunning() && spin <= 0.002f) {
            stop();
            return;
        }
        // Spin 0.5, for example, gives pitch 0.8, halfway between 0.55 and 1.05.
        pitch = Mth.lerp(spin, SLOW_PITCH, FULL_PITCH);
        // Spin 0.06 gives 0.8 × 0.295 × 0.5 ≈ 0.118 before the crowd share, because the last
        // factor fades linearly to zero below spin 0.12.
        volume = FULL_VOLUME * Mth.lerp(spin, QUIET_SHARE, 1f) * Mth.clamp(spin / FADE_BELOW, 0f, 1f)
            * crowdShare(engine.getLevel().getGameTime(), engine.getBlockPos());
    }

    /**
     * Scales the volume down when more than LOUD_ENGINES engines were heard
     * near the camera during the previous game tick.
     */
    private static float crowdShare(long gameTime, BlockPos at) {
        // The first call in a new game tick moves the finished count into crowd and restarts
        // counting, so each volume uses the previous tick's full count.
        if (gameTime != countedAt) {
            countedAt = gameTime;
            crowd = counting;
            counting = 0;
        }
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        if (camera.distanceToSqr(Vec3.atCenterOf(at)) <= CROWD_RANGE * CROWD_RANGE)
            counting++;
        // With 12 engines within 24 blocks last tick, each gets 6/12 = 0.5.
        return crowd <= LOUD_ENGINES ? 1f : (float) LOUD_ENGINES / crowd;
    }
}
