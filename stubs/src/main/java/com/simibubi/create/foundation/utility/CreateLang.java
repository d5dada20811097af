// Stand-in for Create: com.simibubi.create.foundation.utility.CreateLang.
package com.simibubi.create.foundation.utility;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Create's translation keys, under the "create." prefix. */
public class CreateLang {
    public static MutableComponent translateDirect(String key, Object... args) {
        return Component.translatable("create." + key, args);
    }
}
