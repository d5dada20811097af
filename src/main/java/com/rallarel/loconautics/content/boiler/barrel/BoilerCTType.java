/*
 * Connected-texture type for boiler barrels that looks only at the left and right neighbours and
 * returns one of three indices: an end piece for each side, or a middle piece. register adds the
 * shared instance to Create's CT registry at most once.
 */
package com.rallarel.loconautics.content.boiler.barrel;

import com.rallarel.loconautics.LoconauticsConstants;
import com.simibubi.create.foundation.block.connected.CTType;
import com.simibubi.create.foundation.block.connected.CTTypeRegistry;
import com.simibubi.create.foundation.block.connected.ConnectedTextureBehaviour;

import net.minecraft.resources.ResourceLocation;

public class BoilerCTType implements CTType {

    public static final BoilerCTType INSTANCE = new BoilerCTType();
    /**
     * Must match the number of indices getTextureIndex can return, because BoilerCTShiftEntry
     * divides V by it.
     */
    public static final int ROWS = 3;
    /**
     * Guard so that repeated register calls add INSTANCE only once.
     */
    private static boolean registered;

    private final ResourceLocation id = LoconauticsConstants.id("boiler_barrel");

    public static void register() {
        if (registered) return;
        registered = true;
        CTTypeRegistry.register(INSTANCE);
    }

    @Override
    public ResourceLocation getId() {
        return id;
    }

    @Override
    public int getSheetSize() {
        return 1; // rows are picked in BoilerCTShiftEntry
    }

    @Override
    public ConnectedTextureBehaviour.ContextRequirement getContextRequirement() {
        // only the two horizontal neighbours are evaluated
        return ConnectedTextureBehaviour.ContextRequirement.builder()
                .horizontal()
                .build();
    }

    @Override
    public int getTextureIndex(ConnectedTextureBehaviour.CTContext context) {
        // The index is the row that BoilerCTShiftEntry offsets V by; with neighbours on both sides
        // it is 1, the same as with none.
        boolean r = context.right;
        boolean l = context.left;

        if (r && !l) return 0; // right neighbour only
        if (l && !r) return 2; // left neighbour only
        return 1;                  // middle (also used when no neighbours)
    }
}
