package com.rallarel.loconautics.foundation.smoke;

import com.rallarel.loconautics.foundation.particle.LateParticles;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One particle of the smoke engine: it rises, drifts with wind and turbulence, grows, and fades
 * out over its lifetime.
 */
public class SmokeParticle extends TextureSheetParticle {
    /** Sprite variants per style, picked at random so adjacent plumes differ. */
    public static final int VARIANTS = 3;

    /** Flipbook stages per variant, stepped through over the lifetime. */
    public static final int STAGES = 6;

    /** Ease-out on growth: explosive dilution right after launch, then a plateau. */
    private static final float GROWTH_CURVE = 1.6F;

    /** How strongly alpha thins as the particle grows toward its end size. */
    private static final float LIFT_THIN = 1.6F;

    /** Model ceiling spreading: side speed mixed in horizontally once the plume hits a roof. */
    private static final float CEILING_SPREAD = 0.018F;

    /** Smallest alpha still worth rasterizing (1/255); fainter quads are skipped. */
    private static final float MIN_VISIBLE_ALPHA = 1.0F / 255.0F;

    private final SpriteSet sprites;
    private final SmokeStyle style;
    private final float thinning;
    private final BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
    /** Scratch buffer for the wind and turbulence samples from {@link SmokeAir}. */
    private final float[] air = new float[3];
    private final float startSize;
    private final float endSize;
    private final float peakAlpha;
    /** Current flipbook stage; the sprite only changes when it advances. */
    private int stage = -1;
    private final float spin;
    private final float baseR;
    private final float baseG;
    private final float baseB;
    private final int variant;
    private final float spreadX;
    private final float spreadZ;
    private final float lift;
    private float oQuadSize;
    private double driftX;
    private double driftY;
    private double driftZ;
    /** Set once the particle has hit a ceiling; from then on it spreads sideways. */
    private boolean ceilingHit;

    SmokeParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                  SpriteSet sprites, SmokeOptions options) {
        super(level, x, y, z);
        this.sprites = sprites;
        this.style = options.style();
        this.thinning = SmokeEmitter.thinning();
        // Registered here because getRenderType returns NO_RENDER, which keeps vanilla's particle
        // passes from drawing it.
        LateParticles.add(this);

        float s = options.scale();
        this.lift = options.lift();
        this.variant = this.random.nextInt(VARIANTS);
        this.startSize = Mth.lerp(this.random.nextFloat(), style.startMin, style.startMax) * s;
        // End size varies by ±15% so neighbouring puffs don't all grow alike.
        this.endSize = style.endSize * s * (0.85F + this.random.nextFloat() * 0.3F);
        this.peakAlpha = style.alpha * (0.9F + this.random.nextFloat() * 0.2F);
        // Lifetime is the style's ticks × 0.75..1.25 × (0.6 + 0.4·√scale) × √lift. For TRAIL at
        // scale 1 and lift 1 that is 120..200 ticks. A lift of 0 gives lifetime 0, and the
        // particle is removed on its first tick.
        this.lifetime = Math.round(style.lifetime * (0.75F + this.random.nextFloat() * 0.5F) * (0.6F + 0.4F * Mth.sqrt(s)) * Mth.sqrt(lift));
        this.quadSize = this.startSize;
        this.oQuadSize = this.startSize;

        this.hasPhysics = false;
        this.friction = 1.0F;
        this.gravity = 0.0F;

        // Initial drift inherits part of the spawner's velocity; the spread direction is only used
        // after the particle hits a ceiling.
        this.driftX = xd * style.inherit;
        this.driftY = yd * style.inherit;
        this.driftZ = zd * style.inherit;
        // Only the direction is random; the sideways speed is always CEILING_SPREAD.
        double angle = this.random.nextDouble() * ((float) Math.PI * 2.0F);
        this.spreadX = (float) Math.cos(angle) * CEILING_SPREAD;
        this.spreadZ = (float) Math.sin(angle) * CEILING_SPREAD;
        this.roll = this.random.nextFloat() * ((float) Math.PI * 2.0F);
        this.oRoll = this.roll;
        // Spin is at most ±0.01 rad per tick.
        this.spin = (this.random.nextFloat() - 0.5F) * 0.02F;

        int rgb = options.color();
        // Colour is read as 0xRRGGBB; the top byte is ignored.
        this.baseR = ((rgb >> 16) & 0xFF) / 255.0F;
        this.baseG = ((rgb >> 8) & 0xFF) / 255.0F;
        this.baseB = (rgb & 0xFF) / 255.0F;
        applyLook(0.0F);
        // applyLook leaves alpha untouched before the first tick; hide the particle until then.
        setAlpha(0.0F);
        pickSprite(0.0F);
    }

    @Override
    public void tick() {
        // Previous values are saved before any early return so that render interpolation sees no
        // jump.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;
        this.oQuadSize = this.quadSize;

        // Age is compared before it is incremented. After this line t runs from 1/lifetime up to
        // exactly 1, and age is at least 1.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        float t = (float) this.age / this.lifetime;

        // Buoyancy decays with age from rise toward the style's floor, scaled by lift.
        double decay = Math.exp(-this.age / style.coolTicks);
        double rise = (style.riseFloor + (style.rise - style.riseFloor) * decay) * lift;

        // Wind ramps in over the first ticks of the particle's life.
        SmokeAir.wind(this.level, this.y, air);
        // Travel is about 0.63 at age 30 and about 0.95 at age 90.
        float travel = 1.0F - (float) Math.exp(-this.age / 30.0);
        double windX = air[0] * travel;
        double windZ = air[1] * travel;

        // Turbulence grows as the plume disperses; vertically it acts at half strength.
        SmokeAir.turbulence(this.level, this.x, this.y, this.z, air);
        // Gust goes from 0.4× the style's turbulence at launch to 2.0× at the end.
        float gust = style.turbulence * (0.4F + 1.6F * t);
        double mx = this.driftX + windX + air[0] * gust;
        double my = this.driftY + rise + air[1] * gust * 0.5F;
        double mz = this.driftZ + windZ + air[2] * gust;

        // After hitting a ceiling the particle spreads sideways along it.
        if (this.ceilingHit) {
            mx += spreadX;
            mz += spreadZ;
        }

        // Inherited drift decays by the style's drag each tick.
        this.driftX *= style.drag;
        this.driftY *= style.drag;
        this.driftZ *= style.drag;

        step(mx, my, mz);
        this.roll += this.spin;

        // Growth eases out: dilution is explosive right after launch, then coasts.
        float growth = 1.0F - (float) Math.pow(1.0F - t, GROWTH_CURVE);
        this.quadSize = this.startSize + (this.endSize - this.startSize) * growth;

        pickSprite(t);
        applyLook(t);
    }

    private void step(double mx, double my, double mz) {
        double nx = this.x + mx;
        double ty = this.y + my;
        double nz = this.z + mz;
        // Each axis is blocked on its own, so a plume brushing a block keeps moving on the others.
        if (my > 0.0 && solidAt(this.x, ty, this.z)) {
            ty = this.y;
            ceilingHit = true;
        }
        // X is tested at the resolved height, and Z at the resolved x and height.
        if (solidAt(nx, ty, this.z)) nx = this.x;
        if (solidAt(nx, ty, nz)) nz = this.z;
        setPos(nx, ty, nz);
    }

    private boolean solidAt(double sx, double sy, double sz) {
        // The mutable cell is reused to avoid allocating on every collision probe.
        this.cell.set(Mth.floor(sx), Mth.floor(sy), Mth.floor(sz));
        BlockState state = this.level.getBlockState(this.cell);
        return state.isCollisionShapeFullBlock(this.level, this.cell);
    }

    private void pickSprite(float t) {
        // t = 1 would give stage 6, so the stage is clamped to 5. Example: t = 0.5 gives stage 3.
        int s = Math.min(STAGES - 1, (int) (t * STAGES));
        if (s == this.stage) return;
        this.stage = s;
        // Vanilla's SpriteSet.get(i, n) picks index i·(size−1)/n. With VARIANTS·STAGES = 18
        // sprites, n = 17 maps i straight to sprite i. Any other sprite count shifts the frames.
        setSprite(this.sprites.get(this.variant * STAGES + this.stage, 17));
    }

    private void applyLook(float t) {
        // Starts at the soot shade and lightens toward the base colour over the lifetime.
        float shade = style.soot + (1.0F - style.soot) * (float) Math.pow(t, 0.6);
        setColor(this.baseR * shade, this.baseG * shade, this.baseB * shade);

        // Short smooth fade-in, then a smooth fade-out over the last 65% of the lifetime.
        float in = Mth.clamp(t / style.fadeIn, 0.0F, 1.0F);
        in = in * in * (3.0F - 2.0F * in);
        // Out stays 1 until t = 0.35, then smoothsteps to 0 at t = 1.
        float out = Mth.clamp((1.0F - t) / 0.65F, 0.0F, 1.0F);
        out = out * out * (3.0F - 2.0F * out);
        // Dilution: the more the particle has grown, the thinner it gets.
        float grow = (this.quadSize - this.startSize) / Math.max(1.0E-3F, this.endSize - this.startSize);
        // Thin falls from 1 at start size to 1/2.6 ≈ 0.38 at end size.
        float thin = 1.0F / (1.0F + LIFT_THIN * Mth.clamp(grow, 0.0F, 1.0F));
        // A particle that was never ticked stays invisible.
        if (this.age > 0) {
            float alpha = this.peakAlpha * in * out * thin;
            // Above 1, thinning pushes alpha toward opaque.
            if (this.thinning > 1.0F) alpha = 1.0F - (float) Math.pow(1.0F - alpha, this.thinning);
            setAlpha(alpha);
        }
    }

    @Override
    protected void renderRotatedQuad(VertexConsumer consumer, Quaternionf rotation, float x, float y,
                                     float z, float partialTick) {
        // A quad below this alpha emits no vertices at all.
        if (this.alpha < MIN_VISIBLE_ALPHA) return;
        float size = getQuadSize(partialTick);
        int light = getLightColor(partialTick);
        SmokeSpriteBounds b = SmokeSpriteBounds.of(this.sprite);
        vertex(consumer, rotation, x, y, z, size, b.right, b.bottom, light);
        vertex(consumer, rotation, x, y, z, size, b.right, b.top, light);
        vertex(consumer, rotation, x, y, z, size, b.left, b.top, light);
        vertex(consumer, rotation, x, y, z, size, b.left, b.bottom, light);
    }

    private void vertex(VertexConsumer consumer, Quaternionf rotation, float x, float y, float z,
                        float size, float tx, float ty, int light) {
        // tx/ty are fractions of the sprite; they give both the UV and the corner offset.
        float u = Mth.lerp(tx, this.sprite.getU0(), this.sprite.getU1());
        float v = Mth.lerp(ty, this.sprite.getV0(), this.sprite.getV1());
        // Fractions 0..1 map to corner offsets −1..1 scaled by size, so size is the half-width. A
        // bounds rect narrower than 0..1 trims the quad and its UVs together.
        Vector3f p = new Vector3f(2.0F * tx - 1.0F, 1.0F - 2.0F * ty, 0.0F).rotate(rotation).mul(size).add(x, y, z);
        consumer.addVertex(p.x(), p.y(), p.z())
                .setUv(u, v)
                .setColor(this.rCol, this.gCol, this.bCol, this.alpha)
                .setLight(light);
    }

    @Override
    public float getQuadSize(float partialTicks) {
        // oQuadSize is saved at the start of each tick so growth interpolates smoothly between
        // ticks.
        return Mth.lerp(partialTicks, this.oQuadSize, this.quadSize);
    }

    @Override
    public ParticleRenderType getRenderType() {
        // Not drawn by vanilla's particle passes.
        return ParticleRenderType.NO_RENDER;
    }

    public static class Provider implements ParticleProvider<SmokeOptions> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SmokeOptions type, ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd) {
            return new SmokeParticle(level, x, y, z, xd, yd, zd, sprites, type);
        }
    }
}
