// Stand-in for Sable: dev.ryanhcode.sable.command.argument.SubLevelSuggestionProvider.
package dev.ryanhcode.sable.command.argument;

public class SubLevelSuggestionProvider {
}
