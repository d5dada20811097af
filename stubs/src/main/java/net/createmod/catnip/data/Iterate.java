// Stand-in for Catnip: net.createmod.catnip.data.Iterate.
package net.createmod.catnip.data;

public class Iterate {
}
