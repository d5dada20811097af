package com.rallarel.loconautics.foundation.ui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base for screens whose backdrop should stay legible: the background blur is skipped.
 */
public abstract class NoBlurScreen extends Screen {
    protected NoBlurScreen(Component title) {
        super(title);
    }

    /**
     * An empty override drops Screen's blur pass, so whatever is behind stays sharp.
     */
    @Override
    protected void renderBlurredBackground(float partialTick) {
        // intentionally empty
    }
}
