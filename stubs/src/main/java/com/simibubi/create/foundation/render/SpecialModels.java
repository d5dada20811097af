// Stand-in for Create: com.simibubi.create.foundation.render.SpecialModels.
package com.simibubi.create.foundation.render;

public class SpecialModels {
}
