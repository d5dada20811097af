/*
 * Adds link state for a partner in another SubLevel to Create's portable storage interface. After
 * every Create tick, SablePsiDriver drives the link, and it drops the link once transferring
 * stops. The link flag and partner position are written only into client packets. On the client
 * they let getExtensionDistance use a live reach toward the partner. The remaining methods let the
 * driver set, clear and query the link and the shadowed distance.
 */
package com.rallarel.loconautics.mixin.create.contraption;

import com.rallarel.loconautics.compat.create.psi.SablePsiDriver;
import com.rallarel.loconautics.compat.create.psi.SablePsiFrames;
import com.rallarel.loconautics.compat.create.psi.SablePsiHost;
import com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.UUID;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cross-SubLevel link: the shared {@link SablePsiDriver} runs the link each tick, and on the
 * client a linked interface draws its extension from the live partner position
 * ({@link SablePsiFrames}).
 */
@Mixin(value = PortableStorageInterfaceBlockEntity.class, remap = false)
public abstract class PortableStorageInterfaceSableMixin extends SmartBlockEntity implements SablePsiHost {

    /**
     * Exists only to satisfy the SmartBlockEntity superclass constructor.
     */
    private PortableStorageInterfaceSableMixin(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
        super(type, pos, state);
    }

    @Shadow protected float distance;
    @Shadow protected LerpedFloat connectionAnimation;

    /**
     * May be null even while linked, since link accepts a null SubLevel. It is never synced to the
     * client.
     */
    @Unique private UUID loconautics$partnerSubLevel;
    @Unique private BlockPos loconautics$partnerPos;
    /**
     * Tracked separately from partnerPos. Link state is only as reliable as the pair together,
     * which is why checks below test both.
     */
    @Unique private boolean loconautics$linked;

    @Inject(method = "tick", at = @At("TAIL"))
    private void loconautics$driveSableLink(CallbackInfo ci) {
        // Runs at the tail, after Create's own tick logic for this interface.
        SablePsiDriver.tick((PortableStorageInterfaceBlockEntity) (Object) this);
    }

    /** Releases the cross-SubLevel link when transferring stops. */
    @Inject(method = "stopTransferring", at = @At("TAIL"))
    private void loconautics$dropSableLink(CallbackInfo ci) {
        // Runs after Create's stop logic, so unlinking follows every stop.
        SablePsiDriver.unlink((PortableStorageInterfaceBlockEntity) (Object) this);
    }

    @Inject(method = "write", at = @At("TAIL"))
    private void loconautics$writeLink(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // Only client packets carry the link, so nothing here is written to saved data.
        if (clientPacket) {
            // The flag is sent as true only when a partner position exists as well.
            tag.putBoolean("LoconauticsLinked", loconautics$linked && loconautics$partnerPos != null);
            if (loconautics$partnerPos != null) tag.putLong("LoconauticsPartner", loconautics$partnerPos.asLong());
        }
    }

    @Inject(method = "read", at = @At("TAIL"))
    private void loconautics$readLink(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        if (clientPacket) {
            final boolean linked = tag.getBoolean("LoconauticsLinked");
            loconautics$linked = linked;
            // An unlinked packet clears the partner position. A linked packet reads
            // LoconauticsPartner, which the write side always includes in that case.
            loconautics$partnerPos = linked ? BlockPos.of(tag.getLong("LoconauticsPartner")) : null;
        }
    }

    @Inject(method = "getExtensionDistance", at = @At("HEAD"), cancellable = true)
    private void loconautics$liveExtension(final float partialTicks, final CallbackInfoReturnable<Float> cir) {
        // Leaves Create's own extension in place unless this is a client-side interface with both
        // a link and a partner position.
        if (!loconautics$linked || loconautics$partnerPos == null || level == null || !level.isClientSide) return;

        final Float reach = SablePsiFrames.liveReach((PortableStorageInterfaceBlockEntity) (Object) this, loconautics$partnerPos);
        // A null reach also falls back to Create's calculation.
        if (reach == null) return;

        // Squaring the animation value eases the motion, so extension grows slowly at first.
        final double eased = Math.pow(connectionAnimation.getValue(partialTicks), 2);
        // The result is half the reach, scaled by the eased value. For example, an animation of
        // 0.5 gives 0.25, and with a reach of 4 the extension is 0.25 × 4 / 2 = 0.5.
        cir.setReturnValue((float) (eased * reach / 2));
    }

    @Override
    public void loconautics$link(@Nullable final UUID partnerSubLevel, final BlockPos partnerPos) {
        loconautics$partnerSubLevel = partnerSubLevel;
        loconautics$partnerPos = partnerPos;
        // Sets linked without checking partnerPos, which is why readers test both.
        loconautics$linked = true;
    }

    @Override
    public void loconautics$unlink() {
        loconautics$partnerSubLevel = null;
        loconautics$partnerPos = null;
        // Clears the partner fields along with the flag, so a later packet reports no partner.
        loconautics$linked = false;
    }

    @Override
    public boolean loconautics$linked() {
        return loconautics$linked;
    }

    @Override
    public @Nullable UUID loconautics$partnerSubLevel() {
        return loconautics$partnerSubLevel;
    }

    @Override
    public @Nullable BlockPos loconautics$partnerPos() {
        return loconautics$partnerPos;
    }

    @Override
    public void loconautics$setDistance(final float value) {
        // Writes Create's shadowed distance field directly, letting the driver set the transfer
        // distance.
        distance = value;
    }

    @Override
    public float loconautics$distance() {
        return distance;
    }
}
