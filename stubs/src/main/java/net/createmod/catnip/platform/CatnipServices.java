// Stand-in for Catnip: net.createmod.catnip.platform.CatnipServices, the platform services.
package net.createmod.catnip.platform;

import net.createmod.catnip.platform.services.NetworkHelper;

public class CatnipServices {
    public static final NetworkHelper NETWORK = new NetworkHelper();
}
