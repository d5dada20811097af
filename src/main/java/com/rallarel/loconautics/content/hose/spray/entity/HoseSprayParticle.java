package com.rallarel.loconautics.content.hose.spray.entity;

import com.rallarel.loconautics.content.hose.spray.HoseSprayOptions;
import com.rallarel.loconautics.foundation.particle.LateParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;

/// One parcel of the spray's flow. A blast parcel is thrown along the aim and left to
/// the usual particle physics; a fast one counts as a jet and cycles its sprite. A pull
/// parcel (suction) follows a quadratic curve from behind its spawn point to the nozzle,
/// fading in as it travels.
///
/// Client-side only. The particle engine never renders these itself.
public class HoseSprayParticle extends TextureSheetParticle {
	/// Above this speed a blast parcel is a jet rather than a loose drop.
	private static final double JET_SPEED = 0.18;

	/// How far behind the spawn point a pulled parcel starts, as a fraction of the
	/// velocity handed over.
	private static final double SUCK_BACK_OFFSET = 0.3;

	/// The fraction of a pull's lifetime over which a parcel's alpha ramps up from zero.
	private static final float SUCK_FADE_IN = 0.35f;

	/**
	 * Kept so a jet can pick its frame from its age on every tick.
	 */
	private final SpriteSet sprites;

	/// True for a fast blast parcel, which cycles the sprite sheet across its lifetime.
	private final boolean jet;

	/// True for a pull. Its motion is computed from normalised time along a curve, so
	/// physics and velocity are off.
	private final boolean suck;

	// A pull's endpoints and bent midpoint, fixed at spawn. The midpoint is nudged off
	// the chord so every parcel travels a different arc.
	private final double startX;
	private final double startY;
	private final double startZ;
	private final double endX;
	private final double endY;
	private final double endZ;
	private double ctrlX;
	private double ctrlY;
	private double ctrlZ;
	/**
	 * A pull's size at spawn; the shrink in tickSuck is measured against it.
	 */
	private float startSize;


	HoseSprayParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites, int fluidColor, boolean suck) {
		super(level, x, y, z);
		this.sprites = sprites;

		// Handed to the late particle list, which ticks and draws it separately
		LateParticles.add(this);

		this.xd = dx;
		this.yd = dy;
		this.zd = dz;

		// Only a fast blast parcel counts as a jet
		var speed = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// A speed of 0.2 makes a jet, and 0.15 a loose drop. A pull is never a jet, however fast.
		this.jet = !suck && speed > HoseSprayParticle.JET_SPEED;

		// A pull keeps no drag and no gravity: its path is the curve alone
		this.friction = suck ? 1.0f : (this.jet ? 0.9f : 0.82f);
		this.gravity = suck ? 0.0f : (this.jet ? 0.35f : 0.7f);
		this.hasPhysics = !suck;
		this.suck = suck;

		// A pull starts behind the spawn point, against the velocity, and ends at the
		// spawn point plus the velocity
		var back = suck ? SUCK_BACK_OFFSET : 0.0;
		this.startX = x - dx * back;
		this.startY = y - dy * back;
		this.startZ = z - dz * back;
		this.endX = x + dx;
		this.endY = y + dy;
		this.endZ = z + dz;

		if (suck) {
			// Both the position and the previous position are set, so the first frame does not
			// interpolate from the spawn point.
			this.setPos(this.startX, this.startY, this.startZ);
			this.xo = this.startX;
			this.yo = this.startY;
			this.zo = this.startZ;
		}

		if (suck) {
			// Stationary: any velocity would stack on top of the curve
			this.xd = 0.0;
			this.yd = 0.0;
			this.zd = 0.0;

			// This equals speed. A length of 1.0 gives a lifetime of 9 to 11 ticks.
			var length = Math.sqrt(dx * dx + dy * dy + dz * dz);
			// Longer pulls live longer
			this.lifetime = 6 + (int) (length * 3.0) + this.random.nextInt(3);
			// Size deviation is what makes the field read as particles rather than a shell
			this.quadSize = 0.07f + this.random.nextFloat() * 0.16f;
			this.startSize = this.quadSize;
			this.setSprite(sprites.get(0, 9));

			// Bow perpendicular to the chord, in a random direction, so every parcel
			// sweeps a slightly different line in
			var bow = length * (0.25 + this.random.nextDouble() * 0.35);
			var bx = this.random.nextDouble() - 0.5;
			var by = this.random.nextDouble() - 0.5;
			var bz = this.random.nextDouble() - 0.5;
			// Crossing a random vector with the velocity gives a vector perpendicular to the
			// chord, since the chord runs along the velocity.
			var px = by * dz - bz * dy;
			var py = bz * dx - bx * dz;
			var pz = bx * dy - by * dx;
			var plen = Math.sqrt(px * px + py * py + pz * pz);
			// A zero velocity, or a random vector parallel to it, gives no usable perpendicular.
			// The bow is then dropped and the path is straight.
			var k = plen < 1.0e-6 ? 0.0 : bow / plen;

			// The control point sits at the chord's midpoint plus the bow. The curve itself bulges
			// by half the bow at most.
			this.ctrlX = this.startX + (this.endX - this.startX) * 0.5 + px * k;
			this.ctrlY = this.startY + (this.endY - this.startY) * 0.5 + py * k;
			this.ctrlZ = this.startZ + (this.endZ - this.startZ) * 0.5 + pz * k;
		} else if (this.jet) {
			this.lifetime = 14 + this.random.nextInt(10);
			// Thicker the faster it moves, up to a cap
			this.quadSize = 0.24f + (float) Math.min(0.22, speed * 0.6);
			this.setSpriteFromAge(sprites);
		} else {
			// Short-lived small drops
			this.lifetime = 6 + this.random.nextInt(8);
			this.quadSize = 0.08f + this.random.nextFloat() * 0.1f;
			this.setSprite(sprites.get(0, 9));
		}

		// The fluid's colour, per channel
		var r = ((fluidColor >> 16) & 0xFF) / 255.0f;
		var g = ((fluidColor >> 8) & 0xFF) / 255.0f;
		var b = (fluidColor & 0xFF) / 255.0f;

		// Each parcel darkens the colour a little and adds its own amount of foam
		// toward white; the clamp keeps a bright fluid from overflowing
		var mix = 0.75f + this.random.nextFloat() * 0.25f;
		var foam = this.random.nextFloat() * 0.3f;
		// With red at 1.0, a mix of 0.9 and foam of 0.2, the red channel would reach 1.1 and is
		// clamped to 1.0.
		this.setColor(Math.min(1.0f, r * mix + foam), Math.min(1.0f, g * mix + foam), Math.min(1.0f, b * mix + foam));
		this.setAlpha(suck ? 0.0f : 0.85f);
	}

	@Override
	public void tick() {
		if (this.suck) {
			this.tickSuck();
		} else {
			super.tick();
		}

		// A jet cycles its image across the sheet for the whole of its flight
		if (this.jet && !this.removed) {
			this.setSpriteFromAge(this.sprites);
		}

		// Fraction of the lifetime spent; the parcel fades out over its last third
		var t = (float) this.age / this.lifetime;
		// A pull first fades in
		if (this.suck && t < HoseSprayParticle.SUCK_FADE_IN) {
			// At t = 0.175 the alpha is half of 0.85. The constructor starts a pull at alpha 0, so
			// it is never drawn at full alpha before the ramp.
			this.setAlpha(0.85f * t / HoseSprayParticle.SUCK_FADE_IN);
		} else if (t > 0.66f) {
			this.setAlpha(0.85f * (1.0f - (t - 0.66f) / 0.34f));
		}
	}

	private void tickSuck() {
		// The old position must be saved before moving, or render interpolation would skip the
		// last step.
		this.xo = this.x;
		this.yo = this.y;
		this.zo = this.z;

		// The post-increment lets the tick with age equal to the lifetime run. There t = 1, so the
		// parcel lands exactly on the end point before it is removed.
		if (this.age++ >= this.lifetime) {
			this.remove();
			return;
		}

		var t = (double) this.age / this.lifetime;
		// Squaring the time eases in: at t = 0.5 the curve is only at u = 0.25, and the parcel
		// speeds up toward the nozzle.
		var u = t * t;

		// Shrinks toward a fifth of its starting size as it nears the end
		this.quadSize = this.startSize * (1.0f - 0.8f * (float) t);

		// Quadratic bezier through the bowed control point, with eased-in time
		var a = (1.0 - u) * (1.0 - u);
		var b = 2.0 * (1.0 - u) * u;
		var c = u * u;

		this.setPos(
			a * this.startX + b * this.ctrlX + c * this.endX,
			a * this.startY + b * this.ctrlY + c * this.endY,
			a * this.startZ + b * this.ctrlZ + c * this.endZ
		);
	}

	@Override
	public ParticleRenderType getRenderType() {
		// The engine never draws these itself
		return ParticleRenderType.NO_RENDER;
	}

	public static class Provider implements ParticleProvider<HoseSprayOptions> {
		private final SpriteSet sprites;

		public Provider(SpriteSet sprites) {
			this.sprites = sprites;
		}

		@Override
		public Particle createParticle(HoseSprayOptions type, ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
			// The options carry the fluid colour and the pull flag.
			return new HoseSprayParticle(level, x, y, z, dx, dy, dz, this.sprites, type.color(), type.suck());
		}
	}
}
