// Stand-in for Create: com.simibubi.create.content.contraptions.chassis.StickerBlockEntity.
package com.simibubi.create.content.contraptions.chassis;

public class StickerBlockEntity {
}
