// Stand-in for Catnip: net.createmod.catnip.nbt.NBTHelper.
package net.createmod.catnip.nbt;

public class NBTHelper {
}
