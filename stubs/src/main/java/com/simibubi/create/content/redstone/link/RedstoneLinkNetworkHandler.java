// Stand-in for Create: com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.
package com.simibubi.create.content.redstone.link;

public class RedstoneLinkNetworkHandler {
    public static class Frequency {
    }
}
