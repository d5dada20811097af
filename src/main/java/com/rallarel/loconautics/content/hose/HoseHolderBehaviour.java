/*
 * Block-entity behaviour that stores which hose strand, if any, is attached to this end, and looks
 * that id up in the server's strand store when asked. The id is the only link to the strand kept
 * here. It is set through the attachment accessors and saved and loaded with the block entity. It
 * is cleared when isFree finds it dangling on the server, or when the template state's read asks
 * for it. The template state is ticked with the behaviour and saved with the current id.
 */
package com.rallarel.loconautics.content.hose;

import com.rallarel.loconautics.common.strand.SingleStrandAttachment;
import com.rallarel.loconautics.common.strand.StrandTemplateState;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * Per-block-entity hose endpoint behaviour.
 *
 * <p>Stores the attached strand id (persisted via {@link #write}/{@link #read}), and
 * {@link #getAttachedStrand()} resolves it against {@link HoseStrandManager}.
 */
public class HoseHolderBehaviour extends BlockEntityBehaviour implements SingleStrandAttachment {
	/**
	 * Shared key by which other code finds this behaviour on a block entity, such as the
	 * attachment hand-over in the hose remap target.
	 */
	public static final BehaviourType<HoseHolderBehaviour> TYPE = new BehaviourType<>();

	/** True when this endpoint owns the strand. */
	public final boolean isOwner;

	@Nullable
	private UUID attachedStrandId;

	/** Template state for this endpoint, ticked and saved with the behaviour. */
	private final StrandTemplateState templateState = new StrandTemplateState(HoseTemplateKind.INSTANCE);

	public HoseHolderBehaviour(SmartBlockEntity be, boolean isOwner) {
		super(be);
		this.isOwner = isOwner;
	}

	@Override
	public BehaviourType<?> getType() {
		return TYPE;
	}

/**
 * Reports whether a new strand may attach here. On the server, an id that no longer resolves is
 * cleared and the block entity marked changed, so the cleared state is saved. A live strand, or
 * any id on the client, keeps the end occupied.
 */
public boolean isFree() {
		if (attachedStrandId == null) return true;
		// Self-heal: only on the server, and only when the world is available. On the client
		// (or before the world is set) the strand can't be resolved, so the pointer is trusted.
		if (getWorld() == null || getWorld().isClientSide) return false;
		if (getAttachedStrand() == null) {
			attachedStrandId = null;
			blockEntity.setChanged();
			return true;
		}
		return false;
	}

@Nullable
	public UUID getAttachedStrandId() {
		return attachedStrandId;
	}

	/* The SingleStrandAttachment accessors: the raw id, without checking whether the strand
	 * still exists in the manager. */
	@Override
	@Nullable
	public UUID rawAttachedStrandId() {
		return attachedStrandId;
	}

	@Override
	public void rawAttachedStrandId(@Nullable UUID id) {
		this.attachedStrandId = id;
	}

	@Override
	public void markChanged() {
		blockEntity.setChanged();
	}

	@Nullable
	public HoseStrand getAttachedStrand() {
		// Always null on the client, because the store lookup returns null for client levels. On
		// the server it is also null once the id is no longer in the store.
		if (attachedStrandId == null || getWorld() == null) return null;
		HoseStrandManager mgr = HoseStrandManager.get(getWorld());
		return mgr == null ? null : mgr.get(attachedStrandId);
	}

	@Override
	public void write(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
		super.write(nbt, registries, clientPacket);
		writeAttachedStrand(nbt);
		templateState.write(nbt, blockEntity,
				attachedStrandId == null ? List.of() : List.of(attachedStrandId));
	}

	@Override
	public void tick() {
		super.tick();
		templateState.tick(blockEntity);
	}

	/** The template state of this endpoint. */
	public StrandTemplateState templateState() {
		return templateState;
	}

	@Override
	public void read(CompoundTag nbt, HolderLookup.Provider registries, boolean clientPacket) {
		super.read(nbt, registries, clientPacket);
		readAttachedStrand(nbt);
		// When the template state asks for it, drop the attachment.
		if (templateState.read(nbt, clientPacket)) attachedStrandId = null;
	}
}
