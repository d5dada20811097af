// Stand-in for Create: com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity.
package com.simibubi.create.content.redstone.link;

public class RedstoneLinkBlockEntity {
}
