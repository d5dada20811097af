// Stand-in for Create: com.simibubi.create.content.kinetics.gauge.SpeedGaugeBlockEntity.
package com.simibubi.create.content.kinetics.gauge;

public class SpeedGaugeBlockEntity {
}
