// Stand-in for Create: com.simibubi.create.content.equipment.wrench.WrenchItem.
package com.simibubi.create.content.equipment.wrench;

public class WrenchItem {
}
