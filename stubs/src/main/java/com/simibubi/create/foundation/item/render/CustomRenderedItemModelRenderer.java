// Stand-in for Create: com.simibubi.create.foundation.item.render.CustomRenderedItemModelRenderer.
package com.simibubi.create.foundation.item.render;

public class CustomRenderedItemModelRenderer {
}
