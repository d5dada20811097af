// Stand-in for Create: com.simibubi.create.content.kinetics.base.RotatingInstance.
package com.simibubi.create.content.kinetics.base;

public class RotatingInstance {
}
