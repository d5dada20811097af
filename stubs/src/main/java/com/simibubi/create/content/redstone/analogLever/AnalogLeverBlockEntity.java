// Stand-in for Create: com.simibubi.create.content.redstone.analogLever.AnalogLeverBlockEntity.
package com.simibubi.create.content.redstone.analogLever;

public class AnalogLeverBlockEntity {
}
