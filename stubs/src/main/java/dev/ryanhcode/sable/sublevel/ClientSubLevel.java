// Stand-in for Sable: dev.ryanhcode.sable.sublevel.ClientSubLevel.
package dev.ryanhcode.sable.sublevel;

public class ClientSubLevel {
}
