// Stand-in for Create: com.simibubi.create.content.equipment.extendoGrip.ExtendoGripItem.
package com.simibubi.create.content.equipment.extendoGrip;

public class ExtendoGripItem {
}
