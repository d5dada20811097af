// Stand-in for Curios: top.theillusivec4.curios.api.type.capability.ICuriosItemHandler, an entity's curio slots by slot type.
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * Curios declares many more methods.
 */
public interface ICuriosItemHandler {
    Map<String, ICurioStacksHandler> getCurios();
}
