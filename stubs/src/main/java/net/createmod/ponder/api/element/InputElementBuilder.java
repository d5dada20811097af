// Stand-in for Ponder: net.createmod.ponder.api.element.InputElementBuilder, sets up a shown mouse or key input.
package net.createmod.ponder.api.element;

import net.minecraft.world.item.ItemStack;

public interface InputElementBuilder {
    InputElementBuilder leftClick();

    InputElementBuilder rightClick();

    InputElementBuilder scroll();

    InputElementBuilder whileSneaking();

    InputElementBuilder withItem(ItemStack stack);
}
