// Stand-in for Create: com.simibubi.create.AllBlockEntityTypes.
package com.simibubi.create;

public class AllBlockEntityTypes {
}
