// Stand-in for Sable: dev.ryanhcode.sable.api.SubLevelAssemblyHelper.
package dev.ryanhcode.sable.api;

public class SubLevelAssemblyHelper {
}
