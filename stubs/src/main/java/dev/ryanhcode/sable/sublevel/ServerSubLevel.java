// Stand-in for Sable: dev.ryanhcode.sable.sublevel.ServerSubLevel.
package dev.ryanhcode.sable.sublevel;

public class ServerSubLevel {
}
