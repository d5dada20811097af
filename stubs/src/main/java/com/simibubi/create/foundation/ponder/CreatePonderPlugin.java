// Stand-in for Create: com.simibubi.create.foundation.ponder.CreatePonderPlugin.
package com.simibubi.create.foundation.ponder;

import net.createmod.ponder.api.registration.PonderPlugin;

/** Create's ponder scenes and tags. */
public class CreatePonderPlugin implements PonderPlugin {
    /**
     * This stub registers no scenes or tags, unlike Create's plugin.
     */
    @Override
    public String getModId() {
        return "create";
    }
}
