// Stand-in for NeoForge: net.neoforged.neoforge.common.conditions.ICondition.
package net.neoforged.neoforge.common.conditions;

import com.mojang.serialization.MapCodec;

/** A load condition on a data file; its codec is registered under the condition's type id. */
public interface ICondition {
    boolean test(IContext context);

    MapCodec<? extends ICondition> codec();

    /** What a condition may ask about the data being loaded. */
    interface IContext {
    }
}
