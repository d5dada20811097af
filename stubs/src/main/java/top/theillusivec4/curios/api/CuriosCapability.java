// Stand-in for Curios: top.theillusivec4.curios.api.CuriosCapability, the entity capability for a player's curio slots.
package top.theillusivec4.curios.api;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.EntityCapability;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosCapability {
    public static final EntityCapability<ICuriosItemHandler, Void> INVENTORY =
            EntityCapability.createVoid(ResourceLocation.fromNamespaceAndPath("curios", "inventory"), ICuriosItemHandler.class);

    private CuriosCapability() {
    }
}
