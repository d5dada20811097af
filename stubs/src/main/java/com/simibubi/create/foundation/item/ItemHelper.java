// Stand-in for Create: com.simibubi.create.foundation.item.ItemHelper.
package com.simibubi.create.foundation.item;

public class ItemHelper {
}
