// Stand-in for Sable: dev.ryanhcode.sable.api.SubLevelHelper.
package dev.ryanhcode.sable.api;

public class SubLevelHelper {
}
