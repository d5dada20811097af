// Stand-in for Sable: dev.ryanhcode.sable.command.argument.SubLevelSelectorType.
package dev.ryanhcode.sable.command.argument;

public enum SubLevelSelectorType {
    ;
}
