// Stand-in for Catnip: net.createmod.catnip.platform.CatnipServices.
package net.createmod.catnip.platform;

public class CatnipServices {
}
