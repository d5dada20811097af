package com.rallarel.loconautics.content.boiler.slant;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jetbrains.annotations.Nullable;

/** Which way a chimney leans; {@code NONE} for upright. */
public enum SlantSide implements StringRepresentable {
    /**
     * NONE has a null lean. Callers check isSlanted before using lean().
     */
    NONE("none", null),
    NORTH("north", Direction.NORTH),
    EAST("east", Direction.EAST),
    SOUTH("south", Direction.SOUTH),
    WEST("west", Direction.WEST);

    /**
     * The serialized names are the stored block-state values. Renaming one changes what saved
     * states read back.
     */
    public static final EnumProperty<SlantSide> SLANT = EnumProperty.create("slant", SlantSide.class);

    private final String name;
    @Nullable private final Direction lean;

    SlantSide(String name, @Nullable Direction lean) {
        this.name = name;
        this.lean = lean;
    }

    public boolean isSlanted() {
        return lean != null;
    }

    /** The horizontal direction the top tips toward, or null for a vertical chimney. */
    @Nullable
    public Direction lean() {
        return lean;
    }

    /** The side leaning toward the given direction; {@code NONE} for up and down. */
    public static SlantSide of(Direction lean) {
        return switch (lean) {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            // UP and DOWN fall here.
            default -> NONE;
        };
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
