// Stand-in for Create: com.simibubi.create.AllItems.
package com.simibubi.create;

public class AllItems {
}
