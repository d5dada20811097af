// Stand-in for Create: com.simibubi.create.content.trains.entity.TrainIconType.
package com.simibubi.create.content.trains.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** A train map icon: a sprite sheet region; wide icons are drawn as spans of carriages. */
public class TrainIconType {
    public static final Map<ResourceLocation, TrainIconType> REGISTRY = new LinkedHashMap<>();
    public static final TrainIconType TRADITIONAL =
        register(ResourceLocation.fromNamespaceAndPath("create", "traditional"), 0, 0);
    public static final TrainIconType ELECTRIC =
        register(ResourceLocation.fromNamespaceAndPath("create", "electric"), 0, 16);
    public static final TrainIconType MODERN =
        register(ResourceLocation.fromNamespaceAndPath("create", "modern"), 0, 32);

    private final ResourceLocation id;
    private final int x;
    private final int y;

    public TrainIconType(ResourceLocation id, int x, int y) {
        this.id = id;
        this.x = x;
        this.y = y;
    }

    public static TrainIconType register(ResourceLocation id, int x, int y) {
        TrainIconType type = new TrainIconType(id, x, y);
        REGISTRY.put(id, type);
        return type;
    }

    public static TrainIconType byId(ResourceLocation id) {
        return REGISTRY.getOrDefault(id, getDefault());
    }

    public static TrainIconType getDefault() {
        return TRADITIONAL;
    }

    public ResourceLocation getId() {
        return id;
    }

    /** Width in pixels of the engine (span -1) or of a carriage spanning the given blocks. */
    public int getIconWidth(int span) {
        return span == -1 ? 13 : Math.max(3, span * 2 - 1);
    }

    /** Draws the icon part and returns its width. */
    public int render(int span, GuiGraphics graphics, int x, int y) {
        // Draws nothing in this stub and only returns the width; Create's version draws the icon's
        // sprite region at x, y.
        return getIconWidth(span);
    }
}
