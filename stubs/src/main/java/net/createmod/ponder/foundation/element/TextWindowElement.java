// Stand-in for Ponder: net.createmod.ponder.foundation.element.TextWindowElement, a text window; it keeps its text,
// colour, target and whether it starts a key frame.
package net.createmod.ponder.foundation.element;

import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.TextElementBuilder;
import net.minecraft.world.phys.Vec3;

public class TextWindowElement extends TimedOverlayElement implements TextElementBuilder {
    private String text;
    private PonderPalette color;
    private Vec3 pointAt;
    private boolean nearTarget;
    private boolean keyFrame;

    public TextWindowElement(int duration) {
        super(duration);
    }

    @Override
    public TextElementBuilder text(String defaultText) {
        // Ponder registers this default text as a translatable line of the scene; this stub only
        // stores it.
        this.text = defaultText;
        return this;
    }

    @Override
    public TextElementBuilder colored(PonderPalette color) {
        this.color = color;
        return this;
    }

    @Override
    public TextElementBuilder pointAt(Vec3 vec) {
        this.pointAt = vec;
        return this;
    }

    @Override
    public TextElementBuilder placeNearTarget() {
        this.nearTarget = true;
        return this;
    }

    @Override
    public TextElementBuilder attachKeyFrame() {
        this.keyFrame = true;
        return this;
    }
}
