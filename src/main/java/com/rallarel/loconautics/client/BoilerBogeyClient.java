/*
 * Supplies the client rendering pair for the boiler bogey's small size: a BoilerBogeyRenderer for
 * plain rendering and BoilerBogeyVisual as the Flywheel visual factory.
 */
package com.rallarel.loconautics.client;

import com.rallarel.loconautics.client.boilerbogey.BoilerBogeyRenderer;
import com.rallarel.loconautics.client.boilerbogey.BoilerBogeyVisual;
import com.simibubi.create.content.trains.bogey.BogeyStyle;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class BoilerBogeyClient {
    private BoilerBogeyClient() {
    }

    public static BogeyStyle.SizeRenderer smallRenderer() {
        return new BogeyStyle.SizeRenderer(new BoilerBogeyRenderer(), BoilerBogeyVisual::new);
    }
}
