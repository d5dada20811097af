// Stand-in for Curios: top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler.
package top.theillusivec4.curios.api.type.inventory;

public class ICurioStacksHandler {
}
