// Stand-in for Create: com.simibubi.create.content.redstone.link.IRedstoneLinkable.
package com.simibubi.create.content.redstone.link;

public interface IRedstoneLinkable {
}
