// Stand-in for Sable: dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer.
package dev.ryanhcode.sable.api.sublevel;

public class ServerSubLevelContainer {
}
