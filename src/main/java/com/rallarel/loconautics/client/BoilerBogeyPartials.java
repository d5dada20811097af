/*
 * Creates the partial models for boiler bogey gear. There is one array of moving-part models and
 * one of static models for each entry in BoilerBogeyGearData.BY_PAIRS, using the same index. The
 * static initializer does all the work. The empty init method lets callers force the class to
 * load, and so register the models, at a chosen time.
 */
package com.rallarel.loconautics.client;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.client.boilerbogey.BoilerBogeyGearData;
import com.rallarel.loconautics.client.boilerbogey.BoilerBogeyGearVariant;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.HashMap;
import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class BoilerBogeyPartials {
    /**
     * Caches models by name, so a name that appears in several variants, or in both the part and
     * static lists, resolves to a single PartialModel.
     */
    private static final Map<String, PartialModel> BY_NAME = new HashMap<>();

    public static final PartialModel[][] GEAR_PART = new PartialModel[BoilerBogeyGearData.BY_PAIRS.length][];
    public static final PartialModel[][] GEAR_STATIC = new PartialModel[BoilerBogeyGearData.BY_PAIRS.length][];

    static {

        for (int pairs = 0; pairs < BoilerBogeyGearData.BY_PAIRS.length; pairs++) {
            BoilerBogeyGearVariant gear = BoilerBogeyGearData.BY_PAIRS[pairs];
            GEAR_PART[pairs] = gear(gear.part);
            GEAR_STATIC[pairs] = gear(gear.staticPart);
        }
    }

    private BoilerBogeyPartials() {
    }

    /**
     * Each name maps to a model under block/boiler/bogey/gear/; for example the name "x" gives
     * loconautics:block/boiler/bogey/gear/x.
     */
    private static PartialModel[] gear(String[] names) {
        PartialModel[] out = new PartialModel[names.length];
        for (int i = 0; i < names.length; i++)
            out[i] = BY_NAME.computeIfAbsent(names[i],
                name -> PartialModel.of(LoconauticsConstants.id("block/boiler/bogey/gear/" + name)));
        return out;
    }

    public static void init() {
    }
}
