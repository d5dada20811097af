// Stand-in for Create: com.simibubi.create.AllBogeyStyles.
package com.simibubi.create;

public class AllBogeyStyles {
}
