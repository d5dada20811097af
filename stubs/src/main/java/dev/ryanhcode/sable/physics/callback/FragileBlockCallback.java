// Stand-in for Sable: dev.ryanhcode.sable.physics.callback.FragileBlockCallback.
package dev.ryanhcode.sable.physics.callback;

public class FragileBlockCallback {
}
