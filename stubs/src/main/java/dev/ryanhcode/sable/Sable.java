// Stand-in for Sable: dev.ryanhcode.sable.Sable.
package dev.ryanhcode.sable;

public class Sable {
}
