// Stand-in for Create: com.simibubi.create.content.equipment.wrench.IWrenchable.
package com.simibubi.create.content.equipment.wrench;

public interface IWrenchable {
}
