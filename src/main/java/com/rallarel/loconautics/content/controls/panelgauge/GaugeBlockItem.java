/*
 * Item form of the gauge: it carries an optional target position and a metric as data components
 * on the stack. Using it on a block whose block entity belongs to a gauge metric group stores that
 * position together with the group's default metric. partFor turns the stack into a Gauge part
 * when it is placed on a panel, and stackFor turns a part back into a stack. Right after
 * placement, the gauge's configuration menu opens.
 */
package com.rallarel.loconautics.content.controls.panelgauge;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockItem;
import com.rallarel.loconautics.content.controls.panel.PanelFrequencyMenu;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public class GaugeBlockItem extends PanelBlockItem {

    public GaugeBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Nullable
    public static BlockPos boundFirebox(ItemStack stack) {
        return stack.get(LoconauticsRegistries.LOCOMOTIVE_GAUGE_TARGET.get());
    }

    public static GaugeMetric boundMetric(ItemStack stack) {
        GaugeMetric metric = stack.get(LoconauticsRegistries.LOCOMOTIVE_GAUGE_METRIC.get());
        // A stack without a metric component reads as TEMPERATURE, so unbound parts get that
        // metric too.
        return metric == null ? GaugeMetric.TEMPERATURE : metric;
    }

    public static ItemStack stackFor(GaugeBlockEntity.Gauge gauge) {
        ItemStack stack = new ItemStack(BoilerBlocks.LOCOMOTIVE_GAUGE_ITEM.get());
        // Unbound or null gauges yield a bare item, so the UNBOUND sentinel is never written to a
        // stack.
        if (gauge != null && gauge.bound()) {
            stack.set(LoconauticsRegistries.LOCOMOTIVE_GAUGE_TARGET.get(), gauge.firebox());
            stack.set(LoconauticsRegistries.LOCOMOTIVE_GAUGE_METRIC.get(), gauge.metric());
        }
        return stack;
    }

    @Override
    protected void clearTarget(ItemStack stack) {
        // Only the target is removed; a metric component already on the stack stays, and
        // boundMetric keeps returning it.
        stack.remove(LoconauticsRegistries.LOCOMOTIVE_GAUGE_TARGET.get());
    }

    @Override
    protected String clearedKey() {
        return "gui.loconautics.locomotive_gauge.cleared";
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        GaugeMetric.Group group = GaugeMetric.Group.of(level.getBlockEntity(pos));
        // A recognised block is bound on the server only, and SUCCESS is reported on both sides;
        // any other block is left to the panel item's own handling.
        if (group != null) {
            if (!level.isClientSide) {
                ItemStack stack = ctx.getItemInHand();
                stack.set(LoconauticsRegistries.LOCOMOTIVE_GAUGE_TARGET.get(), pos);
                // A freshly bound gauge starts on its group's default metric.
                stack.set(LoconauticsRegistries.LOCOMOTIVE_GAUGE_METRIC.get(), GaugeMetric.defaultFor(group));
                announceBound(stack, ctx.getPlayer(), level.getBlockState(pos));
            }
            return InteractionResult.SUCCESS;
        }
        return super.useOn(ctx);
    }

    @Override
    @Nullable
    protected PanelPart partFor(ItemStack stack) {
        BlockPos firebox = boundFirebox(stack);
        GaugeMetric metric = boundMetric(stack);
        // An unbound gauge uses the default background.
        int background = firebox == null ? GaugeBlockEntity.DEFAULT_BACKGROUND : metric.defaultBackground();
        // A bound stack gets its metric's default background, matching GaugeBlockEntity.addGauge,
        // while a missing target becomes the UNBOUND sentinel.
        return new GaugeBlockEntity.Gauge(firebox == null ? GaugeBlockEntity.Gauge.UNBOUND : firebox, metric, background,
                GaugeBlockEntity.DEFAULT_FRONT, GaugeBlockEntity.DEFAULT_NEEDLE_COLOR, GaugeBlockEntity.DEFAULT_OPTIONS);
    }

    @Override
    protected void onPartPlaced(Player player, BlockPos panelPos, PanelSlot slot, ItemStack stack) {
        // Open the gauge's configuration right after it is placed.
        PanelFrequencyMenu.open(player, panelPos, slot);
    }

    @Override
    @Nullable
    protected BlockPos boundTarget(ItemStack stack) {
        return boundFirebox(stack);
    }
}
