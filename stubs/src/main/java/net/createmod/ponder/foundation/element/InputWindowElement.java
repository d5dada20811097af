// Stand-in for Ponder: net.createmod.ponder.foundation.element.InputWindowElement, a shown input; it keeps where
// it points, the click, the sneak and the item.
package net.createmod.ponder.foundation.element;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.element.InputElementBuilder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class InputWindowElement extends TimedOverlayElement implements InputElementBuilder {
    private final Vec3 sceneSpace;
    private final Pointing direction;
    private String input;
    private boolean sneaking;
    private ItemStack item = ItemStack.EMPTY;

    public InputWindowElement(Vec3 sceneSpace, Pointing direction, int duration) {
        super(duration);
        this.sceneSpace = sceneSpace;
        this.direction = direction;
    }

    @Override
    public InputElementBuilder leftClick() {
        // Ponder keeps an icon texture for the chosen click; this stub keeps a plain name instead.
        input = "left_click";
        return this;
    }

    @Override
    public InputElementBuilder rightClick() {
        input = "right_click";
        return this;
    }

    @Override
    public InputElementBuilder scroll() {
        input = "scroll";
        return this;
    }

    @Override
    public InputElementBuilder whileSneaking() {
        sneaking = true;
        return this;
    }

    @Override
    public InputElementBuilder withItem(ItemStack stack) {
        item = stack;
        return this;
    }
}
