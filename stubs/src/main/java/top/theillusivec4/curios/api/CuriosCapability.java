// Stand-in for Curios: top.theillusivec4.curios.api.CuriosCapability.
package top.theillusivec4.curios.api;

public class CuriosCapability {
}
