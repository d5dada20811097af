// Stand-in for Create: com.simibubi.create.content.redstone.link.RedstoneLinkBlock.
package com.simibubi.create.content.redstone.link;

public class RedstoneLinkBlock {
}
