// Stand-in for Mojang libraries: com.mojang.math.Axis.
package com.mojang.math;

public class Axis {
}
