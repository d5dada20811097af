// Stand-in for the dev.eriksonn mod: dev.eriksonn.aeronautics.content.blocks.propeller.bearing.propeller_bearing.PropellerBearingBlockEntity.
package dev.eriksonn.aeronautics.content.blocks.propeller.bearing.propeller_bearing;

public class PropellerBearingBlockEntity {
}
