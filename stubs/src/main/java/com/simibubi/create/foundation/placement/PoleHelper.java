// Stand-in for Create: com.simibubi.create.foundation.placement.PoleHelper.
package com.simibubi.create.foundation.placement;

public class PoleHelper<T> {
}
