/*
 * Client-side connected-texture shift that maps a face's UVs onto a target sheet of three stacked
 * rows, with the row chosen by the texture index from BoilerCTType. Instances are cached per pair
 * of original and connected textures, so repeated lookups share one entry.
 */
package com.rallarel.loconautics.content.boiler.barrel;

import com.simibubi.create.foundation.block.connected.CTSpriteShiftEntry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class BoilerCTShiftEntry extends CTSpriteShiftEntry {

    private static final Map<String, BoilerCTShiftEntry> CACHE = new HashMap<>();

    public BoilerCTShiftEntry(){
        // Tying each entry to BoilerCTType.INSTANCE makes that type supply the texture index and
        // sheet size.
        super(BoilerCTType.INSTANCE);
    }

    public static BoilerCTShiftEntry get(ResourceLocation original, ResourceLocation connected) {
        // The key joins both locations as text, so the same pair always returns the same cached
        // entry.
        String key = original + "->" + connected;
        return CACHE.computeIfAbsent(key, k -> {
            BoilerCTShiftEntry e = new BoilerCTShiftEntry();
            e.set(original, connected);
            return e;
        });
    }

    @Override
    public float getTargetU(float localU, int index) {
        // the sheet has a single column, so U maps straight through
        return getTarget().getU(getUnInterpolatedU(getOriginal(), localU));
    }

    @Override
    public float getTargetV(float localV, int index) {
        // the sheet has 3 rows; pick the row by the texture index
        return getTarget().getV((getUnInterpolatedV(getOriginal(), localV) + index) / BoilerCTType.ROWS);
    }
}
