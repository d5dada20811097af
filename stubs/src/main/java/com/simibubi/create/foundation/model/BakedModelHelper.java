// Stand-in for Create: com.simibubi.create.foundation.model.BakedModelHelper.
package com.simibubi.create.foundation.model;

public class BakedModelHelper {
}
