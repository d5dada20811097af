// Stand-in for Create: com.simibubi.create.content.equipment.bell.AbstractBellBlockEntity.
package com.simibubi.create.content.equipment.bell;

public class AbstractBellBlockEntity {
}
