// Stand-in for Catnip: net.createmod.catnip.lang.Lang.
package net.createmod.catnip.lang;

public class Lang {
}
