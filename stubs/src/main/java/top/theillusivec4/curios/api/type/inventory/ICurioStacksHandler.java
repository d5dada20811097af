// Stand-in for Curios: top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler, the slots of one curio type.
package top.theillusivec4.curios.api.type.inventory;

import net.neoforged.neoforge.items.IItemHandlerModifiable;

/**
 * Curios declares many more methods.
 */
public interface ICurioStacksHandler {
    IItemHandlerModifiable getStacks();

    int getSlots();
}
