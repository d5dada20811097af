// Stand-in for Create: com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock.
package com.simibubi.create.content.kinetics.simpleRelays;

public class ShaftBlock {
}
