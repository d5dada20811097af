// Stand-in for Create: com.simibubi.create.content.equipment.goggles.GogglesItem.
package com.simibubi.create.content.equipment.goggles;

public class GogglesItem {
}
