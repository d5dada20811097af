// Stand-in for Curios: top.theillusivec4.curios.api.type.capability.ICuriosItemHandler.
package top.theillusivec4.curios.api.type.capability;

public class ICuriosItemHandler {
}
