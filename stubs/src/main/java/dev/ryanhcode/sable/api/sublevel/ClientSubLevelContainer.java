// Stand-in for Sable: dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer.
package dev.ryanhcode.sable.api.sublevel;

public class ClientSubLevelContainer {
}
