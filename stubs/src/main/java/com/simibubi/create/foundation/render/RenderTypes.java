// Stand-in for Create: com.simibubi.create.foundation.render.RenderTypes.
package com.simibubi.create.foundation.render;

public class RenderTypes {
}
