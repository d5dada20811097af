package com.rallarel.loconautics.content.smokestack;

import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.boiler.BoilerAttach;
import com.rallarel.loconautics.content.boiler.slant.SlantFrame;
import com.rallarel.loconautics.content.boiler.slant.SlantShapes;
import com.rallarel.loconautics.content.boiler.slant.SlantSide;
import com.rallarel.loconautics.foundation.smoke.SmokeEmitter;
import com.rallarel.loconautics.foundation.smoke.SmokeOptions;
import com.rallarel.loconautics.foundation.smoke.SmokeStyle;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Live state for one smokestack post: its {@linkplain #getColor() dye color}, its
 * current {@linkplain #getPower() power}, and (client-only) the smoke rising from its top.
 *
 * <p><b>Power.</b> Power is pushed in from the column by {@link SmokestackBlock} or
 * by a boiler. {@link #serverTick()} only runs the
 * {@linkplain #BOILER_CLAIM_TIMEOUT timeout} that drops an abandoned boiler claim
 * and hands the column back to its redstone signal.</p>
 *
 * <p><b>Smoke.</b> While powered the top emits a continuous smoke trail plus
 * periodic puffs, stronger at higher power. An unpowered stack emits nothing.</p>
 */
public class SmokestackBlockEntity extends BlockEntity {

    /** Saved key for {@link #getColor()}. */
    private static final String COLOR_KEY = "Color";

    /** Saved key for {@link #getPower()}. */
    private static final String POWER_KEY = "Power";

    /** Idle puff interval numerator; the interval is this divided by the power. */
    private static final float INTERVAL_BASE = 140.0f;

    /** Smoke rise at the lowest power. */
    private static final float LIFT_MIN = 0.7f;
    /** Smoke rise at full power. */
    private static final float LIFT_MAX = 1.9f;

    /** Particles per puff at a particle rate of 1. */
    private static final int PUFF_PARTICLES = 6;

    /** Spread radius of each puff. */
    private static final double PUFF_RADIUS = 0.2;

    /** Server ticks a boiler claim survives without being renewed. */
    public static final int BOILER_CLAIM_TIMEOUT = 60;

    /** Ticks since the last idle puff, and a random offset on the idle interval. */
    private int chuffTimer;
    /**
     * Offset of -2 to 2 on the next idle interval; 0 until the first idle puff.
     */
    private int chuffJitter;

    /** The smoke color, RGB; defaults to a neutral grey. */
    private int color = 0xB8BCC2;

    /** The power level, {@code 0..15}. */
    private int power;

    /** Server ticks since a boiler last claimed this post. */
    private int boilerClaimAge;

    /** Whether a boiler currently drives this post's power. */
    private boolean boilerDriven;

    private final SmokestackExhaust exhaust = new SmokestackExhaust();
    private final SmokeEmitter smoke = new SmokeEmitter();

    public SmokestackBlockEntity(BlockPos pos, BlockState state) {
        super(LoconauticsRegistries.SMOKESTACK_BE.get(), pos, state);
    }

    /** Sets the power, clamped to {@code 0..15}, and syncs it when it changes. */
    public void setPower(int value) {
        // Example: 20 becomes 15 and -3 becomes 0. An unchanged value returns before marking dirty
        // or resending.
        value = Math.max(0, Math.min(15, value));

        if (value == power) {
            return;
        }

        power = value;
        setChanged();

        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public int getPower() {
        return power;
    }

    /**
     * Marks this post as boiler-driven or not. A {@code true} call also renews the
     * claim, resetting the timeout.
     */
    public void setBoilerDriven(boolean driven) {
        if (driven) {
            // Renewal comes before the equality check, so repeated true calls keep resetting the
            // age while already driven.
            boilerClaimAge = 0;
        }

        if (driven == boilerDriven) {
            return;
        }

        boilerDriven = driven;
        setChanged();

        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Ages the boiler claim once per server tick. After {@link #BOILER_CLAIM_TIMEOUT}
     * ticks without renewal the claim is dropped and the column falls back to its
     * redstone signal.
     */
    public void serverTick() {
        if (!boilerDriven) {
            return;
        }

        // The age starts at 0 on renewal and ticks 1 to 59 return here. The claim drops on the
        // 60th unrenewed tick, three seconds at 20 ticks per second.
        if (++boilerClaimAge < BOILER_CLAIM_TIMEOUT) {
            return;
        }

        // The claim must be cleared first: refreshColumn does nothing while any post in the column
        // is still boiler-driven.
        setBoilerDriven(false);

        if (level != null) {
            SmokestackBlock.refreshColumn(level, worldPosition);
        }
    }

    /** Whether a boiler currently drives this post's power. */
    public boolean isBoilerDriven() {
        return boilerDriven;
    }

    /**
     * Where the smoke starts: the top of the post, along its lean when slanted;
     * {@code standOff} lifts an upright post's start further.
     */
    private Vec3 smokeStart(double standOff) {
        SlantSide side = getBlockState().getValue(SlantSide.SLANT);

        if (side.isSlanted()) {
            // Top of the post in its slanted frame.
            double top = getBlockState().getValue(SmokestackBlock.RAISED)
                ? 1.5
                : SlantShapes.NEXT_BASE + 1.0;
            return SlantFrame.of(side).toMount(new Vec3(0.5, top, 0.5))
                .add(Vec3.atLowerCornerOf(worldPosition));
        }

        return new Vec3(worldPosition.getX() + 0.5, worldPosition.getY() + 1.0 + standOff,
            worldPosition.getZ() + 0.5);
    }

    /**
     * Per-client-tick driver: while powered, emits the trail every tick and puffs
     * either in time with a moving boiler's exhaust or on an idle beat keyed to power.
     */
    public void clientTick() {
        // An unpowered stack is quiet.
        if (power <= 0) {
            // Resetting here makes the next power-up start a fresh idle count.
            chuffTimer = 0;
            smoke.stop();
            exhaust.reset();
            return;
        }

        double standOff = (getBlockState().getValue(SmokestackBlock.RAISED) ? 0.5 : 0.0)
            + BoilerAttach.lift(getBlockState());
        smoke.track(smokeStart(standOff));

        // Power is 1 to 15 past the early return, so this runs from about 0.07 to 1.0.
        float powerFraction = power / 15.0f;
        // Boiler-driven smoke rises at a fixed rate; redstone-powered smoke rises higher with power.
        float lift = boilerDriven ? 1.0f : Mth.lerp(powerFraction, LIFT_MIN, LIFT_MAX);
        float smokeLift = 0.8f + 0.4f * powerFraction;

        // Weaker power divides the particle rate by up to 4.
        smoke.trail(level, new SmokeOptions(color, SmokeStyle.TRAIL, smokeLift, lift),
            particleRate() / Math.round(Mth.lerp(powerFraction, 4, 1)));

        double wheelSpeed = boilerDriven ? SmokestackExhaust.wheelSpeed(worldPosition) : 0.0;

        if (exhaust.tick(level, smoke.position(), wheelSpeed, power)) {
            // Moving: the exhaust beat leads and the idle beat restarts.
            chuffTimer = 0;
            puff(powerFraction, SmokestackExhaust.pace(wheelSpeed), lift);
            return;
        }

        if (SmokestackExhaust.isMoving(wheelSpeed)) {
            // Moving between exhaust beats: no idle puff.
            return;
        }

        // Idle beat: the interval shrinks with power, with a small random jitter.
        int chuff = Math.max(2, Math.round(INTERVAL_BASE / power)) + chuffJitter;

        if (++chuffTimer >= chuff) {
            chuffTimer = 0;
            // The new jitter, from -2 to 2, applies to the next interval.
            chuffJitter = level.random.nextInt(5) - 2;

            if (boilerDriven) {
                exhaust.idleChuff(level, smoke.position(), power);
            }

            puff(powerFraction, 0.0f, lift);
        }
    }

    /** One puff from the top, scaled up by power and down by the exhaust {@code pace}. */
    private void puff(float powerFraction, float pace, float lift) {
        // Example: full power with pace 0 gives 1.3 × 1.1 = 1.43. A faster pace shrinks the puff.
        float puffScale = (0.9f + 0.4f * powerFraction) * (1.1f - 0.25f * pace);
        smoke.puff(level, new SmokeOptions(color, SmokeStyle.CHUFF, puffScale, lift),
            Math.max(1, Math.round(PUFF_PARTICLES * particleRate())), PUFF_RADIUS);
    }

    /** The configured smokestack particle rate. */
    private static float particleRate() {
        // The config value is read on every call.
        return LoconauticsConfig.SMOKESTACK_PARTICLES_PER_TICK.get().floatValue();
    }

    /** The smoke color, RGB. */
    public int getColor() {
        return color;
    }

    public void setColor(int rgb) {
        // Dropping the high byte keeps equal RGB values equal, so the change test and the saved
        // colour agree.
        int normalized = rgb & 0xFFFFFF;

        if (normalized == color) {
            return;
        }

        color = normalized;
        setChanged();

        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt(COLOR_KEY, color);
        tag.putInt(POWER_KEY, power);
        // The "BoilerDriven" key is spelled out in save, load and getUpdateTag; change all three
        // together.
        tag.putBoolean("BoilerDriven", boilerDriven);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        if (tag.contains(COLOR_KEY)) {
            color = tag.getInt(COLOR_KEY) & 0xFFFFFF;
        }

        if (tag.contains(POWER_KEY)) {
            power = tag.getInt(POWER_KEY);
        }

        // The claim age is not saved.
        boilerDriven = tag.getBoolean("BoilerDriven");
    }

    // Color, power and boiler claim ride every client update.
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // These mirror saveAdditional so the client's loadAdditional reads the same keys.
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putInt(COLOR_KEY, color);
        tag.putInt(POWER_KEY, power);
        tag.putBoolean("BoilerDriven", boilerDriven);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();

        if (tag != null) {
            // Client updates reuse the save loader; a packet without a tag changes nothing.
            loadAdditional(tag, registries);
        }
    }
}
