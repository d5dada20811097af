// Stand-in for Create: com.simibubi.create.content.kinetics.simpleRelays.AbstractSimpleShaftBlock.
package com.simibubi.create.content.kinetics.simpleRelays;

public class AbstractSimpleShaftBlock {
}
