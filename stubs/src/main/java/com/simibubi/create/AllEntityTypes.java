// Stand-in for Create: com.simibubi.create.AllEntityTypes.
package com.simibubi.create;

public class AllEntityTypes {
}
