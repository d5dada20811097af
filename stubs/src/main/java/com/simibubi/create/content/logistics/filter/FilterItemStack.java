// Stand-in for Create: com.simibubi.create.content.logistics.filter.FilterItemStack.
package com.simibubi.create.content.logistics.filter;

public class FilterItemStack {
}
