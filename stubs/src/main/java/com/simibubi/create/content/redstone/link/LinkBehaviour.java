// Stand-in for Create: com.simibubi.create.content.redstone.link.LinkBehaviour.
package com.simibubi.create.content.redstone.link;

public class LinkBehaviour {
}
