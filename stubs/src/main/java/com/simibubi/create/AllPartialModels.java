// Stand-in for Create: com.simibubi.create.AllPartialModels.
package com.simibubi.create;

public class AllPartialModels {
}
