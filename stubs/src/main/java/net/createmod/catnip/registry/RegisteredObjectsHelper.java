// Stand-in for Catnip: net.createmod.catnip.registry.RegisteredObjectsHelper.
package net.createmod.catnip.registry;

public class RegisteredObjectsHelper {
}
