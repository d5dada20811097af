// Stand-in for Sable: dev.ryanhcode.sable.companion.SubLevelAccess.
package dev.ryanhcode.sable.companion;

public interface SubLevelAccess {
}
