// Stand-in for Create: com.simibubi.create.content.contraptions.Contraption.
package com.simibubi.create.content.contraptions;

public class Contraption {
}
