// Stand-in for Create: com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity.
package com.simibubi.create.content.trains.bogey;

import com.simibubi.create.AllBogeyStyles;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A standing bogey: its style, free-form style data and its wheel angle. */
public abstract class AbstractBogeyBlockEntity extends BlockEntity {
    public static final String BOGEY_STYLE_KEY = "BogeyStyle";
    public static final String BOGEY_DATA_KEY = "BogeyData";

    private CompoundTag bogeyData;
    private final LerpedFloat virtualAnimation = LerpedFloat.angular();

    public AbstractBogeyBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public abstract BogeyStyle getDefaultStyle();

    public CompoundTag getBogeyData() {
        if (bogeyData == null || !bogeyData.contains(BOGEY_STYLE_KEY))
            bogeyData = createBogeyData();
        return bogeyData;
    }

    public void setBogeyData(CompoundTag data) {
        if (!data.contains(BOGEY_STYLE_KEY))
            data.putString(BOGEY_STYLE_KEY, getDefaultStyle().id.toString());
        bogeyData = data;
    }

    public void setBogeyStyle(BogeyStyle style) {
        getBogeyData().putString(BOGEY_STYLE_KEY, style.id.toString());
        // This only marks the data for saving. Create also sends a block update, so clients here
        // see the new style only with a later update.
        setChanged();
    }

    public BogeyStyle getStyle() {
        ResourceLocation id = ResourceLocation.tryParse(getBogeyData().getString(BOGEY_STYLE_KEY));
        BogeyStyle style = id == null ? null : AllBogeyStyles.BOGEY_STYLES.get(id);
        // An unknown style id gets the default style here but stays in the data, whereas Create
        // writes the default style back.
        return style == null ? getDefaultStyle() : style;
    }

    private CompoundTag createBogeyData() {
        CompoundTag tag = new CompoundTag();
        tag.putString(BOGEY_STYLE_KEY, getDefaultStyle().id.toString());
        return tag;
    }

    /** Turns the wheels as if the bogey rolled the given distance. */
    public void animate(float distanceMoved) {
        BlockState state = getBlockState();
        double radius = state.getBlock() instanceof AbstractBogeyBlock<?> bogey ? bogey.getWheelRadius() : .5;
        virtualAnimation.setValue((virtualAnimation.getValue() + Math.toDegrees(distanceMoved / radius)) % 360);
    }

    public float getVirtualAngle(float partialTicks) {
        return virtualAnimation.getValue(partialTicks);
    }

    /** Clients are sent the bogey's saved data (its style and style data). */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put(BOGEY_DATA_KEY, getBogeyData());
        super.saveAdditional(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains(BOGEY_DATA_KEY))
            bogeyData = tag.getCompound(BOGEY_DATA_KEY);
        super.loadAdditional(tag, registries);
    }
}
