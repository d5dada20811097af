// Stand-in for Create: com.simibubi.create.content.equipment.symmetryWand.SymmetryWandItem.
package com.simibubi.create.content.equipment.symmetryWand;

public class SymmetryWandItem {
}
