// Stand-in for Catnip: net.createmod.catnip.data.Glob.
package net.createmod.catnip.data;

public class Glob {
}
