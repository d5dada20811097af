// Stand-in for Create: com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlock.
package com.simibubi.create.content.contraptions.actors.psi;

public class PortableStorageInterfaceBlock {
}
