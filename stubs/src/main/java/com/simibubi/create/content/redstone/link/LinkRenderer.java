// Stand-in for Create: com.simibubi.create.content.redstone.link.LinkRenderer.
package com.simibubi.create.content.redstone.link;

public class LinkRenderer {
}
