// Stand-in for Create: com.simibubi.create.AllDataComponents.
package com.simibubi.create;

public class AllDataComponents {
}
