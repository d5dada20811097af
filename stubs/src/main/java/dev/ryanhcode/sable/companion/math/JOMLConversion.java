// Stand-in for Sable: dev.ryanhcode.sable.companion.math.JOMLConversion.
package dev.ryanhcode.sable.companion.math;

public class JOMLConversion {
}
