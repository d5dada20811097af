/*
 * Limits a panel block entity to its two top slots by overriding slots(). All other panel
 * behaviour is inherited, so code that walks slots() sees only TOP_LEFT and TOP_RIGHT.
 */
package com.rallarel.loconautics.content.dashboard;

import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A dashboard is a panel with only its top row: the two slots on its sloped top face. Everything
 * else, parts, links and saving, is the panel's.
 */
public class DashboardBlockEntity extends PanelBlockEntity {

    /**
     * One static array is shared by every dashboard and returned as it is by slots().
     */
    private static final PanelSlot[] TOP_ROW = {PanelSlot.TOP_LEFT, PanelSlot.TOP_RIGHT};

    public DashboardBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public PanelSlot[] slots() {
        // Whatever the panel code iterates is limited to these two slots, in left-then-right
        // order.
        return TOP_ROW;
    }
}
