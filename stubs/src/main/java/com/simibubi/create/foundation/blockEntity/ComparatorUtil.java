// Stand-in for Create: com.simibubi.create.foundation.blockEntity.ComparatorUtil.
package com.simibubi.create.foundation.blockEntity;

public class ComparatorUtil {
}
