// Stand-in for Create: com.simibubi.create.content.contraptions.chassis.StickerBlock.
package com.simibubi.create.content.contraptions.chassis;

public class StickerBlock {
}
