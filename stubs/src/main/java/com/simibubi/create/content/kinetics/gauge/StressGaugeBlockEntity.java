// Stand-in for Create: com.simibubi.create.content.kinetics.gauge.StressGaugeBlockEntity.
package com.simibubi.create.content.kinetics.gauge;

public class StressGaugeBlockEntity {
}
