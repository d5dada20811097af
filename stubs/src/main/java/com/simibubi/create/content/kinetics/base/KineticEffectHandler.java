// Stand-in for Create: com.simibubi.create.content.kinetics.base.KineticEffectHandler.
package com.simibubi.create.content.kinetics.base;

public class KineticEffectHandler {
}
