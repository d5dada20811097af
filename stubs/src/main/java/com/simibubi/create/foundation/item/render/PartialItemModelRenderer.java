// Stand-in for Create: com.simibubi.create.foundation.item.render.PartialItemModelRenderer.
package com.simibubi.create.foundation.item.render;

public class PartialItemModelRenderer {
}
