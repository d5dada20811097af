/*
 * ScrollMenu holds the state that ScrollMenuHandler changes and ScrollMenuRenderer reads. The
 * selection moves only through wrapped, so it stays a valid index into entries.
 */
package com.rallarel.loconautics.client.scrollmenu;

import java.util.List;
import java.util.function.IntConsumer;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

// Client-side state of one scroll menu: its entries, the current selection and
// the open/close animation. What a confirmed selection does is up to onConfirm.
public class ScrollMenu
{
    public record Entry(ItemStack icon, Component name)
    {
    }

    public final List<Entry> entries;
    /**
     * This is the selection at construction. Confirm compares against it to decide whether
     * onConfirm runs.
     */
    public final int original;
    public final IntConsumer onConfirm;
    public final boolean alwaysConfirm;
    public final int[] holdKeys;

    public int selected;
    public int idleTicks;
    public boolean open = true;
    public double closeSpeed = 0.4;

    public final LerpedFloat alpha = LerpedFloat.linear().startWithValue(0.0);
    public final LerpedFloat scale = LerpedFloat.linear().startWithValue(0.9);
    public final LerpedFloat nameAlpha = LerpedFloat.linear().startWithValue(0.0);

    public ScrollMenu(List<Entry> entries, int selected, IntConsumer onConfirm, boolean alwaysConfirm,
        int... holdKeys)
    {
        this.entries = entries;
        this.selected = selected;
        this.original = selected;
        this.onConfirm = onConfirm;
        this.alwaysConfirm = alwaysConfirm;
        this.holdKeys = holdKeys;
    }

    public int wrapped(int offset)
    {
        int n = entries.size();
        // The double modulo keeps negative offsets in range. With 5 entries, selected 0 and offset
        // -1: -1 % 5 is -1, plus 5 gives 4, and 4 % 5 is 4. Entries must not be empty, because n
        // of zero makes % throw ArithmeticException.
        return ((selected + offset) % n + n) % n;
    }
}
