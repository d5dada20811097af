// Stand-in for Create: com.simibubi.create.content.kinetics.base.IRotate.
package com.simibubi.create.content.kinetics.base;

public interface IRotate {
}
