// Stand-in for Create: com.simibubi.create.content.contraptions.actors.psi.PortableFluidInterfaceBlockEntity.
package com.simibubi.create.content.contraptions.actors.psi;

public class PortableFluidInterfaceBlockEntity {
}
