// Stand-in for Sable: dev.ryanhcode.sable.companion.SableCompanion.
package dev.ryanhcode.sable.companion;

public class SableCompanion {
}
