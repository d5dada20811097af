// Stand-in for Sable: dev.ryanhcode.sable.api.command.SubLevelArgumentType.
package dev.ryanhcode.sable.api.command;

public class SubLevelArgumentType {
}
