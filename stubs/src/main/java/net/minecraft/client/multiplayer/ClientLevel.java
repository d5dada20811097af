// Stand-in for Minecraft client: net.minecraft.client.multiplayer.ClientLevel.
package net.minecraft.client.multiplayer;

import java.util.function.BooleanSupplier;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.jetbrains.annotations.Nullable;

/** The client's copy of a level: a plain client-side level, filled by the same calls as the server's. */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, DimensionType dimensionType) {
        super(dimension, registryAccess, dimensionType, true);
    }

    /** An entity the server sent, or the client's own player, joins; a join listener may refuse it. */
    public boolean addEntity(Entity entity) {
        return addFreshEntity(entity);
    }

    /** The server removed the entity: the client's copy leaves. */
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity != null) {
            entity.remove(reason);
        }
    }

    /** A particle the player could see (within 32 blocks of the camera) is made by the particle engine. */
    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        // This applies only the 32-block check, while the game also thins particles by the
        // player's particle setting.
        if (camera.getPosition().distanceToSqr(x, y, z) <= 32 * 32) {
            minecraft.particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
        }
    }

    /** An always-visible particle is made at any distance. */
    @Override
    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean force, double x, double y, double z,
            double dx, double dy, double dz) {
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }

    /** A sound the client's own player makes is played here; the server sends the others theirs. */
    @Override
    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (player == Minecraft.getInstance().player) {
            playLocalSound(x, y, z, sound, source, volume, pitch, false);
        }
    }

    /** The sound manager plays the sound at once (no delay for its distance). */
    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
        // distanceDelay is ignored here, while the game delays a far sound it was asked to delay
        // by its distance from the camera.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, random, x, y, z));
    }

    /** The client's tick of its blocks and entities, then of the sub-levels it was sent. */
    @Override
    public void tick(BooleanSupplier hasTimeLeft) {
        super.tick(hasTimeLeft);
        SubLevelContainer.getContainer(this).tick();
    }
}
