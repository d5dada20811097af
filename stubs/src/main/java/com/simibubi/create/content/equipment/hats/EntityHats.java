// Stand-in for Create: com.simibubi.create.content.equipment.hats.EntityHats.
package com.simibubi.create.content.equipment.hats;

public class EntityHats {
}
