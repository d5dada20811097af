// Stand-in for Create: com.simibubi.create.content.decoration.steamWhistle.WhistleBlock.
package com.simibubi.create.content.decoration.steamWhistle;

public class WhistleBlock {
    public static class WhistleSize {
    }
}
