// Stand-in for Create: com.simibubi.create.AllTags.
package com.simibubi.create;

public class AllTags {
    public static class AllBlockTags {
    }
    public static class AllItemTags {
    }
}
