// Stand-in for Create: com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlockEntity.
package com.simibubi.create.content.contraptions.actors.psi;

public class PortableStorageInterfaceBlockEntity {
}
