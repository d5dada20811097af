/*
 * A panel part whose output signal, from 0 to MAX_SIGNAL, drives the block at link(). The part's
 * light level is that signal as a fraction of the maximum. driveLink tries a small engine, then a
 * transmission, then a redstone target. If the link block is gone, it releases the link and swaps
 * in an unlinked part. Otherwise it reports the signal to the drive bus and feeds any redstone
 * link receiver. onRemoved releases the same shared state when the part leaves the panel.
 */
package com.rallarel.loconautics.content.controls.panel;

import com.rallarel.loconautics.content.combustion.SmallEngineBlockEntity;
import com.rallarel.loconautics.content.controls.panel.target.PanelSignals;
import com.rallarel.loconautics.content.controls.panel.target.RedstoneTarget;
import com.rallarel.loconautics.content.controls.panel.target.RedstoneTargets;
import com.rallarel.loconautics.content.transmission.TransmissionBlockEntity;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/// A part that drives a linked block with its output signal.
public interface RedstoneLinkedPart extends PanelPart {

    /**
     * The largest signal a part puts out. lightLevel divides by it, so 15 gives 1.0 and 6 gives
     * 0.4.
     */
    int MAX_SIGNAL = 15;

    @Nullable
    BlockPos link();

    /// The signal level this part currently outputs.
    int signal(Level level);

    @Override
    default float lightLevel(PanelBlockEntity panel, PanelSlot slot) {
        // The raw signal passes through the panel's outputSignal for this slot before it is turned
        // into a fraction.
        return panel.outputSignal(slot, signal(panel.getLevel())) / (float) MAX_SIGNAL;
    }

    /// Whether the part has a linked block or a link frequency.
    default boolean connected(PanelBlockEntity panel) {
        // A part counts as connected if it has either a direct link or a link frequency.
        return link() != null || panel.hasLinkFrequency(this);
    }

    /// The signal handed to a linked engine.
    default int engineSignal(int signal) {
        // The default leaves the signal unchanged. An override changes only what engines receive,
        // and the other link kinds still get the plain signal.
        return signal;
    }

    /// Drives a linked transmission with the given signal.
    default void driveTransmission(TransmissionBlockEntity transmission, int signal) {
        transmission.driveSpeedFromPanel(signal);
    }

    /// Drives the linked block, or falls back to the unlinked part once the link is gone.
    default void driveLink(PanelBlockEntity panel, PanelSlot slot, Level level, BlockPos link, PanelPart unlinked, int signal) {
        // The checks run in a fixed order, and the first match returns, so an engine wins over
        // every other kind of block.
        SmallEngineBlockEntity engine = SmallEngineBlockEntity.resolve(level, link);
        if (engine != null) {
            engine.driveFromPanel(panel.outputSignal(slot, engineSignal(signal)));
            return;
        }
        // The chunk must be loaded before the block entity is looked up.
        if (level.isLoaded(link) && level.getBlockEntity(link) instanceof TransmissionBlockEntity transmission) {
            driveTransmission(transmission, panel.outputSignal(slot, signal));
            return;
        }
        // An unloaded link gives no target here, so that case goes on to the stillThere check.
        RedstoneTarget target = level.isLoaded(link) ? RedstoneTargets.of(level.getBlockState(link)) : null;
        // Only a server level can set redstone signals. On a client the method falls through to
        // the later checks.
        if (target != null && level instanceof ServerLevel server) {
            // The drive bus returns a float. It is rounded, then mapped by the target into the
            // level it wants.
            int driven = Math.round(PanelDriveBus.report(level, link, panel.outputSignal(slot, signal)));
            PanelSignals.set(server, link, target.level(driven));
            return;
        }
        // Once the link block is gone, the bus and signal state for it are released before the
        // part is replaced. The return stops any further use of the stale link.
        if (!PanelLink.stillThere(level, link)) {
            PanelDriveBus.release(level, link);
            PanelSignals.release(level, link);
            panel.replacePart(slot, unlinked);
            return;
        }
        // Whatever is still at the link gets the bus value. A Create redstone link receiver there
        // also receives it, rounded.
        float driven = PanelDriveBus.report(level, link, panel.outputSignal(slot, signal));
        if (level.getBlockEntity(link) instanceof RedstoneLinkBlockEntity receiver)
            receiver.setSignal(Math.round(driven));
        // Marks the link block as driven, the opposite of the false set in onRemoved.
        PanelLink.set(level, link, true);
    }

    @Override
    default void onRemoved(PanelBlockEntity panel) {
        // Removal undoes what driveLink set up: it releases the bus and signals, sets any
        // receiver's signal to 0 and clears the link flag.
        Level level = panel.getLevel();
        BlockPos link = link();
        // An unlinked part or a part with no level has nothing to release.
        if (link != null && level != null) {
            PanelDriveBus.release(level, link);
            PanelSignals.release(level, link);
            if (level.getBlockEntity(link) instanceof RedstoneLinkBlockEntity receiver)
                receiver.setSignal(0);
            PanelLink.set(level, link, false);
        }
    }

}
