package com.rallarel.loconautics.content.controls.panel;

import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Toggles the panel skin property on Create redstone links. */
public class PanelLink {
    /** Block state flag marking a redstone link as skinned for a panel. */
    public static final BooleanProperty SKIN = BooleanProperty.create("loconautics_panel");

    /** Whether the state has the skin property and it is set. */
    public static boolean isPanel(BlockState state) {
        // hasProperty is checked first because getValue throws on a state that lacks the property.
        return state.hasProperty(SKIN) && state.getValue(SKIN);
    }

    /** Whether a skinnable link is still at {@code pos}; unloaded positions count as present. */
    public static boolean stillThere(Level level, BlockPos pos) {
        // A link in an unloaded chunk is reported present, so callers do not treat it as removed.
        if (!level.isLoaded(pos)) return true;
        return level.getBlockState(pos).hasProperty(SKIN);
    }

    /** Sets the skin when it differs, then refreshes the link's frequency network. */
    public static void set(Level level, BlockPos pos, boolean skinned) {
        BlockState state = level.getBlockState(pos);
        // This returns early when the property is absent or already matches. No block update or
        // network refresh happens then.
        if (!state.hasProperty(SKIN) || state.getValue(SKIN) == skinned) return;
        // This sends the change to clients without neighbour updates.
        level.setBlock(pos, state.setValue(SKIN, skinned), Block.UPDATE_CLIENTS);
        refreshFrequencyNetwork(level, pos);
    }

    /** Has the link behaviour re-announce its signal so the network picks up the change. */
    private static void refreshFrequencyNetwork(Level level, BlockPos pos) {
        // The link network is updated only on the server.
        if (level.isClientSide) return;
        if (!(level.getBlockEntity(pos) instanceof RedstoneLinkBlockEntity be)) return;
        LinkBehaviour behaviour = be.getBehaviour(LinkBehaviour.TYPE);
        if (behaviour != null) behaviour.notifySignalChange();
    }

    private PanelLink() {}
}
