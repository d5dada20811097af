// Stand-in for Create: com.simibubi.create.foundation.model.BakedQuadHelper.
package com.simibubi.create.foundation.model;

public class BakedQuadHelper {
}
