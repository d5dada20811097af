// Stand-in for Create: com.simibubi.create.content.contraptions.actors.psi.PortableItemInterfaceBlockEntity.
package com.simibubi.create.content.contraptions.actors.psi;

public class PortableItemInterfaceBlockEntity {
}
