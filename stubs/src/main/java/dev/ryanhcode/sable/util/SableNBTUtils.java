// Stand-in for Sable: dev.ryanhcode.sable.util.SableNBTUtils.
package dev.ryanhcode.sable.util;

public class SableNBTUtils {
}
