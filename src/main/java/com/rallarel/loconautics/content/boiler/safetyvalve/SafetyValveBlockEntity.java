/*
 * Keeps a safety valve's opening (0 to 1) and venting flag, and syncs both to clients through
 * write/read and sendData. Each server tick checks a boiler heartbeat refreshed by boilerSeen;
 * once it lapses, the valve stops venting and releaseOpening runs. While the valve vents with a
 * positive opening, the server scalds living entities inside a steam box and the client spawns
 * steam particles, with the box and the particles both sized by the opening. Each client tick also
 * passes the hiss state to SafetyValveHissClient. The mouth is placed in the module-local frame
 * and projected with Sable, so the jet follows its sub-level.
 */
package com.rallarel.loconautics.content.boiler.safetyvalve;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.foundation.LoconauticsLang;
import com.rallarel.loconautics.foundation.smoke.SmokeOptions;
import com.rallarel.loconautics.foundation.smoke.SmokeStyle;
import com.rallarel.loconautics.trainphysics.fx.ParticleWorldLock;
import com.rallarel.loconautics.trainphysics.portal.PortalCutsClient;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class SafetyValveBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {

    /**
     * Resolved through the level's damage sources on every scald, so a damage type with this id
     * must exist in the registry.
     */
    private static final ResourceKey<DamageType> SCALD = ResourceKey.create(
        Registries.DAMAGE_TYPE, LoconauticsConstants.id("safety_valve"));
    private static final float SCALD_DAMAGE = 1f;

    private static final int STEAM_COLOR = 0xF2F5F7; // light gray "venting steam"

    private static final long BOILER_GRACE_TICKS = 40; // 2s: force-close if no boiler refreshes this long
    /**
     * Kept in 0..1 by setOpening; scales plume length, particle count, speed and size, as well as
     * the hiss volume and pitch.
     */
    private float opening;
    private boolean venting;
    /**
     * Long.MIN_VALUE means "not yet seen"; the first server check stamps the current time, which
     * gives a freshly loaded valve a full grace window. This field is not saved, so each reload
     * starts the window again.
     */
    private long lastBoilerTick = Long.MIN_VALUE;

    public SafetyValveBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null) return;
        // The client forwards the combined "venting with a positive opening" state so the hiss can
        // start or stop; the server only checks the heartbeat here.
        if (level.isClientSide) SafetyValveHissClient.tick(this, venting && opening > 0f);
        else expireBoiler();
        // Both conditions are needed: a venting valve at zero opening makes no particles and does
        // no damage.
        if (!venting || opening <= 0f) return;
        if (level.isClientSide) ventSteam();
        else scaldEntities();
    }

    /** Refreshes the boiler heartbeat; without one for BOILER_GRACE_TICKS the valve closes. */
    public void boilerSeen() {
        // Ignored while the block entity has no level, so heartbeats arriving before it is
        // attached are lost.
        if (level != null) lastBoilerTick = level.getGameTime();
    }

    private void expireBoiler() {
        long now = level.getGameTime();
        if (lastBoilerTick == Long.MIN_VALUE) {
            lastBoilerTick = now;
            return;
        }
        // For example, last seen at tick 1000: ticks up to 1040 still pass, and tick 1041
        // (difference 41) expires the valve.
        if (now - lastBoilerTick <= BOILER_GRACE_TICKS) return;
        if (venting) setVenting(false);
        // This runs on every server tick for as long as the heartbeat stays missing, so overrides
        // must tolerate repeated calls.
        releaseOpening();
    }

    /**
     * Hook with no effect here; subclasses use it to react when the boiler heartbeat lapses.
     */
    protected void releaseOpening() {
    }

    /** Mouth direction in this block's module-local frame. */
    protected Vec3 mouthDirection() {
        return new Vec3(0, 1, 0);
    }

    protected double mouthDistance() {
        return 0.5;
    }

    /** Where the vent hiss should be emitted, in world coordinates. */
    public Vec3 hissPosition() {
        return Sable.HELPER.projectOutOfSubLevel(level, localMouth());
    }

    public boolean isVenting() {
        return venting;
    }

    /** The valve mouth in this block's module-local frame (rides its containing sub-level). */
    private Vec3 localMouth() {
        // Block centre moved along the mouth direction; with the defaults, a block at (10, 64, 5)
        // gives (10.5, 65.0, 5.5).
        return Vec3.atCenterOf(worldPosition).add(mouthDirection().scale(mouthDistance()));
    }

    private void scaldEntities() {
        Vec3 localMouth = localMouth();
        Vec3 worldMouth = Sable.HELPER.projectOutOfSubLevel(level, localMouth);
        // Projects a point one unit along the mouth direction and subtracts the projected mouth,
        // which gives the jet direction in world space, including any sub-level rotation.
        Vec3 worldUp = Sable.HELPER.projectOutOfSubLevel(level, localMouth.add(mouthDirection())).subtract(worldMouth);
        // The plume runs 0.5 blocks long when barely open and 2.0 when fully open; an opening of
        // 0.5 gives 1.25.
        Vec3 tip = worldMouth.add(worldUp.scale(0.5 + 1.5 * opening));
        // Grown by 0.3 on each side so that entities beside the jet, not only in its line, are
        // caught.
        AABB steam = new AABB(worldMouth, tip).inflate(0.3);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, steam)) {
            entity.igniteForSeconds(3);
            entity.hurt(level.damageSources().source(SCALD), SCALD_DAMAGE);
        }
    }

    private void ventSteam() {
        RandomSource random = level.random;
        Vec3 localMouth = localMouth();
        // The test uses the local mouth coordinates, before projection; a hidden mouth spawns no
        // particles this tick.
        if (PortalCutsClient.hiddenAtPlot(localMouth.x, localMouth.y, localMouth.z)) return;

        Vec3 worldMouth = Sable.HELPER.projectOutOfSubLevel(level, localMouth);
        Vec3 worldUp = Sable.HELPER.projectOutOfSubLevel(level, localMouth.add(mouthDirection())).subtract(worldMouth);

        float perTick = 0.8f + opening * 2.2f;
        // Whole part plus one extra particle, chosen with probability equal to the fraction, so
        // the average matches perTick; at opening 0.5, perTick is 1.9, giving one particle and a
        // second one 90% of the time.
        int count = (int) perTick + (random.nextFloat() < perTick - (int) perTick ? 1 : 0);
        // Speed ranges from 0.18 to 0.60 along the jet, and particle scale from 0.8 to 1.5.
        double speed = 0.18 + 0.42 * opening;
        float scale = 0.8f + 0.7f * opening;

        // Jitter is damped along the jet's axis; an upward jet (0,1,0) gives spread (1,0,1), so
        // particles scatter only horizontally.
        Vec3 spread = new Vec3(1 - Math.abs(worldUp.x), 1 - Math.abs(worldUp.y), 1 - Math.abs(worldUp.z));
        for (int i = 0; i < count; i++) {
            ParticleWorldLock.addParticle(level, new SmokeOptions(STEAM_COLOR, SmokeStyle.STEAM, scale),
                worldMouth.x + (random.nextDouble() - 0.5) * 0.25 * spread.x,
                worldMouth.y + (random.nextDouble() - 0.5) * 0.25 * spread.y,
                worldMouth.z + (random.nextDouble() - 0.5) * 0.25 * spread.z,
                worldUp.x * speed + (random.nextDouble() - 0.5) * 0.05 * spread.x,
                worldUp.y * speed + (random.nextDouble() - 0.5) * 0.05 * spread.y,
                worldUp.z * speed + (random.nextDouble() - 0.5) * 0.05 * spread.z);
        }
    }

    public float opening() {
        return opening;
    }

    public void setVenting(boolean value) {
        // Unchanged values return early, so the block is not marked dirty and no packet is sent.
        if (venting == value) return;
        venting = value;
        setChanged();
        sendData();
    }

    public void setOpening(float value) {
        float clamped = Mth.clamp(value, 0f, 1f);
        // Changes under 0.001 are dropped, which avoids a sync for tiny adjustments.
        if (Math.abs(clamped - opening) < 0.001f) return;
        opening = clamped;
        setChanged();
        sendData();
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        LoconauticsLang.translate("gui.goggles.safety_valve_stats").forGoggles(tooltip);
        LoconauticsLang.translate("gui.goggles.safety_valve_opening").style(ChatFormatting.GRAY).forGoggles(tooltip);
        // Floored, so 0.999 shows as 99%; red marks a fully closed valve and gold any opening.
        LoconauticsLang.builder()
            .text(Mth.floor(opening * 100) + "%")
            .style(opening <= 0f ? ChatFormatting.RED : ChatFormatting.GOLD)
            .forGoggles(tooltip, 1);
        return true;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // The same two fields go to saves and client packets; the boiler heartbeat is not
        // included.
        tag.putFloat("Opening", opening);
        tag.putBoolean("Venting", venting);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Missing keys read as 0 and false, which loads as a closed, non-venting valve.
        opening = tag.getFloat("Opening");
        venting = tag.getBoolean("Venting");
    }
}
