// Stand-in for Create: com.simibubi.create.content.decoration.steamWhistle.WhistleBlockEntity.
package com.simibubi.create.content.decoration.steamWhistle;

public class WhistleBlockEntity {
}
