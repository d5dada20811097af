/*
 * The ordered styles and bit-flag options of one part kind. Registration is package-private and
 * runs from PanelStyles. Style indexes are clamped into range, so stored values outside the list
 * still resolve. Options are bit masks, where bit i is the option registered at position i. The
 * part name builds the selector's translation keys.
 */
package com.rallarel.loconautics.content.controls.panel.style;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/// The styles one part kind can be dressed in.
public final class PanelStyleSet {

    /**
     * Goes into every translation key, for example "lever" in
     * "gui.loconautics.selector.style.lever.ball".
     */
    private final String partName;
    private final List<PanelStyle> styles = new ArrayList<>();
    private final List<PanelOption> options = new ArrayList<>();

    PanelStyleSet(String partName) {
        this.partName = partName;
    }

    void register(String id, @Nullable PanelStyle.ModelKit kit) {
        this.styles.add(new PanelStyle(id, kit));
    }

    void register(String id, @Nullable PanelStyle.ModelKit kit, boolean options) {
        this.styles.add(new PanelStyle(id, kit, options));
    }

    /**
     * The returned position is the option's bit. The first option registered is bit 0, the second
     * is bit 1, and so on.
     */
    int registerOption(String id, boolean defaultOn) {
        this.options.add(new PanelOption(id, defaultOn));
        return this.options.size() - 1;
    }

    public int count() {
        return this.styles.size();
    }

    /**
     * With three styles, 7 clamps to 2 and -1 clamps to 0.
     */
    public int clamp(int index) {
        return Mth.clamp(index, 0, this.styles.size() - 1);
    }

    public List<PanelStyle> all() {
        return this.styles;
    }

    /**
     * Goes through clamp, so an index out of range gets the nearest end style instead of throwing.
     */
    public PanelStyle get(int index) {
        return this.styles.get(clamp(index));
    }

    /// The selector's caption for the style at [index].
    public String langKey(int index) {
        return "gui.loconautics.selector.style." + this.partName + "." + get(index).id();
    }

    public int optionCount() {
        return this.options.size();
    }

    public PanelOption option(int index) {
        // Unlike styles, option indexes are not clamped.
        return this.options.get(index);
    }

    public String optionLangKey(int index) {
        return "gui.loconautics.selector.option." + this.partName + "." + this.options.get(index).id();
    }

    /// The options a fresh part has, as a bit mask.
    public int defaultOptions() {
        int mask = 0;
        // With plate (on), light (off) and glass (off), only bit 0 is set, so the mask is 1.
        for (int i = 0; i < this.options.size(); i++) if (this.options.get(i).defaultOn()) mask |= 1 << i;
        return mask;
    }

    public int clampOptions(int mask) {
        // Drops bits above the registered options. With three options the mask is ANDed with 7, so
        // 0b1010 becomes 0b010.
        return mask & ((1 << this.options.size()) - 1);
    }

    public boolean hasOptions(int style) {
        return get(style).options();
    }

    /// The options that apply for the given style; styles without options get none.
    public int effectiveOptions(int mask, int style) {
        // A style registered without options forces the mask to 0, while the stored mask is left
        // as it is.
        return hasOptions(style) ? mask : 0;
    }

    public boolean isOn(int mask, int option) {
        // Shift binds tighter than AND, so this tests mask & (1 << option).
        return (mask & 1 << option) != 0;
    }

    public int toggle(int mask, int option) {
        // XOR flips just that option's bit and keeps the others.
        return mask ^ 1 << option;
    }

}
