// Stand-in for Create: com.simibubi.create.content.decoration.steamWhistle.WhistleSoundInstance.
package com.simibubi.create.content.decoration.steamWhistle;

public class WhistleSoundInstance {
}
