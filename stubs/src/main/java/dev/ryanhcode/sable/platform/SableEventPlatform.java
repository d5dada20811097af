// Stand-in for Sable: dev.ryanhcode.sable.platform.SableEventPlatform.
package dev.ryanhcode.sable.platform;

public class SableEventPlatform {
}
