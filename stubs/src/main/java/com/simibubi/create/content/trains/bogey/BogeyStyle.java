// Stand-in for Create: com.simibubi.create.content.trains.bogey.BogeyStyle.
package com.simibubi.create.content.trains.bogey;

public class BogeyStyle {
    public static class Builder {
    }
    public static class SizeRenderer {
    }
}
