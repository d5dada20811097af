// Stand-in for Create: com.simibubi.create.foundation.item.TooltipModifier.
package com.simibubi.create.foundation.item;

public interface TooltipModifier {
}
