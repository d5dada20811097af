// Stand-in for Create: com.simibubi.create.content.equipment.goggles.GoggleOverlayRenderer.
package com.simibubi.create.content.equipment.goggles;

public class GoggleOverlayRenderer {
}
