/*
 * Holds a panel of gauges: a slot may carry a Gauge part that stores the position of the object it
 * reads, its metric and its visual choices, and writes and reads them as NBT with each style value
 * clamped to its range. Parts are added, replaced and removed through the panel base class;
 * configure and bindFromHeld build a new Gauge record instead of editing one. sourceOf resolves a
 * gauge's position to the live block entity, and that result drives the needle target, the goggle
 * tooltip and which metrics may be picked.
 */
package com.rallarel.loconautics.content.controls.panelgauge;

import com.rallarel.loconautics.content.combustion.SmallEngineBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelFrequencyMenu;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelPartType;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.foundation.LoconauticsLang;

import java.util.List;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class GaugeBlockEntity extends PanelBlockEntity {

    /**
     * Defaults for a new part; a background of 9 gives floorMod(9, 6) = 3 and so the DEFAULT
     * needle, and a front of 3 takes the fallback particle block in GaugeBlock.
     */
    public static final int DEFAULT_BACKGROUND = 9;
    public static final int DEFAULT_FRONT = 3;
    public static final int DEFAULT_NEEDLE_COLOR = 4;
/**
 * Immutable gauge part; firebox holds the bound position, or UNBOUND when the gauge has no target.
 */
public record Gauge(BlockPos firebox, GaugeMetric metric, int background, int front, int needleColor, int options) implements PanelPart {
    /**
     * Sentinel position compared by equals in bound(); relocated returns the part unchanged while
     * it holds this value, so an unbound gauge never follows a moved panel.
     */
    public static final BlockPos UNBOUND = new BlockPos(0, -2048, 0);

    public boolean bound() {
        return !UNBOUND.equals(firebox);
    }

    public GaugeNeedle needle() {
        return GaugeNeedle.forBackground(background);
    }

    /**
     * Missing keys fall back to the class defaults, then each value is forced into range:
     * background to 0..35, front to 0..3, needle colour wrapped modulo 8 so that 11 becomes 3 and
     * -1 becomes 7, and options through the gauge style.
     */
    public static Gauge read(CompoundTag tag) {
        GaugeMetric metric = GaugeMetric.byName(tag.getString("Metric"));
        int background = Mth.clamp(tag.contains("Background")
                ? tag.getInt("Background")
                : GaugeBlockEntity.DEFAULT_BACKGROUND, 0, 35);
        int front = Mth.clamp(tag.contains("Front")
                ? tag.getInt("Front")
                : GaugeBlockEntity.DEFAULT_FRONT, 0, 3);
        int needleColor = GaugeNeedle.clampColor(tag.contains("NeedleColor")
                ? tag.getInt("NeedleColor")
                : GaugeBlockEntity.DEFAULT_NEEDLE_COLOR);
        int options = PanelStyles.GAUGE.clampOptions(tag.contains("Options")
                ? tag.getInt("Options")
                : GaugeBlockEntity.DEFAULT_OPTIONS);
        return new Gauge(BlockPos.of(tag.getLong("Firebox")), metric, background, front, needleColor, options);
    }

    @Override
    public PanelPart relocated(Level level, BlockPos delta, boolean offsetOnly) {
        if (!bound()) return this;
        return new Gauge(PanelPart.follow(level, firebox, delta, offsetOnly), metric, background, front, needleColor, options);
    }
    @Override
    public boolean bindFromHeld(PanelBlockEntity panel, PanelSlot slot, Player player) {
        // Only an unbound gauge on a gauge panel can take a target, and only from a held gauge
        // item that carries one; a false result leaves the interaction to the caller.
        if (bound() || !(panel instanceof GaugeBlockEntity gaugePanel)) return false;
        ItemStack held = player.getMainHandItem();
        BlockPos target = held.getItem() instanceof GaugeBlockItem
                ? GaugeBlockItem.boundFirebox(held) : null;
        if (target == null) return false;
        // The client returns true without changing anything, so both sides report the same result;
        // the server swaps in a new part that takes its target and metric from the item and keeps
        // this gauge's style values.
        if (!player.level().isClientSide) gaugePanel.replacePart(slot,
                new Gauge(target, GaugeBlockItem.boundMetric(held), background, front, needleColor, options));
        return true;
    }
    @Override
    public PanelPartType type() {
        return PanelPartType.GAUGE;
    }

    @Override
    public void write(CompoundTag tag) {
        tag.putLong("Firebox", firebox.asLong());
        tag.putString("Metric", metric.getSerializedName());
        tag.putInt("Background", background);
        tag.putInt("Front", front);
        tag.putInt("NeedleColor", needleColor);
        tag.putInt("Options", options);
    }

    @Override
    public ItemStack asStack() {
        return GaugeBlockItem.stackFor(this);
    }

    // Gauges are display-only and never consume a use.

    @Override
    public InteractionResult use(PanelBlockEntity panel, PanelSlot slot, Player player) {
        return InteractionResult.PASS;
    }

    @Override
    public boolean consumesUse() {
        return false;
    }
    @Override
    public InteractionResult configure(PanelBlockEntity panel, PanelSlot slot, Player player) {
        PanelFrequencyMenu.open(player, panel.getBlockPos(), slot);
        return InteractionResult.CONSUME;
    }

    @Override
    public float animationTarget(PanelBlockEntity panel) {
        // The metric maps the bound object, or null while it is gone, to the needle's target
        // value, which the panel animation moves towards.
        return metric.normalized(GaugeBlockEntity.sourceOf(panel, this));
    }

    @Override
    public float lightLevel(PanelBlockEntity panel, PanelSlot slot) {
        // Light follows the needle's current animated value rather than its target, so brightness
        // eases along with the swing.
        return panel.animation(slot).getValue();
    }
    @Override
    public void addToGoggleTooltip(PanelBlockEntity panel, List<Component> tooltip) {
        LoconauticsLang.translate("gui.goggles.gauge_stats").forGoggles(tooltip);
        BlockEntity source = GaugeBlockEntity.sourceOf(panel, this);
        // Without a live source, the tooltip ends with the disconnected line right after the
        // header.
        if (source == null) {
            PanelPart.addDisconnected(tooltip);
            return;
        }
        LoconauticsLang.translate(metric.langKey())
                .style(ChatFormatting.GRAY)
                .forGoggles(tooltip);
        // The reading takes the metric's own colour only when the metric accepts this source and
        // reports no fault; otherwise it is shown in red.
        LoconauticsLang.builder()
                .text(metric.read(source))
                .style(metric.accepts(source) && !metric.faulted(source)
                        ? metric.colorFor(source) : ChatFormatting.RED)
                .forGoggles(tooltip, 1);
    }
}

    public static final int DEFAULT_OPTIONS = PanelStyles.GAUGE.defaultOptions();

    public GaugeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * The needle. The swing is computed from the gauge's metric by the {@link Gauge}
     * part itself; this only hands out the shared animation the part uses.
     */
    public LerpedFloat needle(PanelSlot slot) {
        return animation(slot);
    }

    // ── Gauge slots ────────────────────────────────────────────────────────────────

    public boolean hasGauge(PanelSlot slot) {
        return getGauge(slot) != null;
    }

    public @Nullable Gauge getGauge(PanelSlot slot) {
        return getPart(slot) instanceof Gauge gauge ? gauge : null;
    }

    public int gaugeCount() {
        return partCount();
    }

    public boolean addGauge(PanelSlot slot, BlockPos firebox, GaugeMetric metric) {
        return putPart(slot, new Gauge(firebox, metric, metric.defaultBackground(), DEFAULT_FRONT,
                DEFAULT_NEEDLE_COLOR, DEFAULT_OPTIONS));
    }

    public boolean removeGauge(PanelSlot slot) {
        return removePart(slot);
    }

    /**
     * Applies the gauge sub-menu's choices, keeping the binding. The metric is only taken when
     * it belongs to the gauge's stored or live group.
     */
    public void configure(PanelSlot slot, GaugeMetric metric, int background, int front, int needleColor, int options) {
        Gauge gauge = getGauge(slot);
        if (gauge == null) return;
        // Rebuilds the part with the same firebox; a metric from another group is replaced by the
        // current one, and the style values are clamped to the same ranges as in read.
        replacePart(slot, new Gauge(gauge.firebox(), accepts(gauge, metric) ? metric : gauge.metric(),
                Mth.clamp(background, 0, 35), Mth.clamp(front, 0, 3),
                GaugeNeedle.clampColor(needleColor), PanelStyles.GAUGE.clampOptions(options)));
    }

    /** Whether the gauge may read the given metric. */
    private boolean accepts(Gauge gauge, GaugeMetric metric) {
        // A metric passes when its group equals the stored metric's group or the group of the
        // object now at the bound position, so a gauge whose object changed kind can switch to
        // that kind's metrics.
        return metric.group() == gauge.metric().group() || metric.group() == liveGroup(gauge);
    }

    /** The group of the object the gauge is bound to, or null while it is gone. */
    public @Nullable GaugeMetric.Group liveGroup(Gauge gauge) {
        return GaugeMetric.Group.of(sourceOf(this, gauge));
    }

    /**
     * The metric this gauge now reads: the stored one while its object is still of the same group
     * or gone, the live group's default metric once it has changed kind in place.
     */
    public GaugeMetric pickableMetric(Gauge gauge) {
        GaugeMetric.Group live = liveGroup(gauge);
        // Example: the stored metric is in group A and the live object is now in group B, so the
        // result is B's default metric; with the object gone (null) or still in A, the stored
        // metric is kept.
        return live == null || live == gauge.metric().group()
                ? gauge.metric() : GaugeMetric.defaultFor(live);
    }

    /** Opens the gauge sub-menu of one gauge, server side only. */
    public void openConfiguration(Player player, PanelSlot slot) {
        // Returns without effect when the slot has no gauge, the entity has no level yet, or the
        // call runs on the client.
        if (!hasGauge(slot) || level == null || level.isClientSide()) return;
        PanelFrequencyMenu.open(player, worldPosition, slot);
    }

    public @Nullable BlockEntity sourceOf(Gauge gauge) {
        return sourceOf(this, gauge);
    }

    /** The exact object a gauge is bound to, or null while it is gone. */
    static @Nullable BlockEntity sourceOf(PanelBlockEntity panel, @Nullable Gauge gauge) {
        // A missing panel level or a null gauge gives null, which callers such as the tooltip
        // treat as disconnected.
        if (panel.getLevel() == null || gauge == null) return null;
        BlockEntity source = panel.getLevel().getBlockEntity(gauge.firebox());
        if (source == null && gauge.metric().group() == GaugeMetric.Group.SMALL_ENGINE) {
            // Small engines are resolved through their own lookup.
            return SmallEngineBlockEntity.resolve(panel.getLevel(), gauge.firebox());
        }
        return source;
    }
}
