// Stand-in for Create: com.simibubi.create.content.kinetics.saw.SawBlockEntity.
package com.simibubi.create.content.kinetics.saw;

public class SawBlockEntity {
}
