// Stand-in for Sable: dev.ryanhcode.sable.command.argument.SubLevelSuggestionProvider, a command source that knows the sub-level it looks at.
package dev.ryanhcode.sable.command.argument;

import dev.ryanhcode.sable.sublevel.SubLevel;
import org.jetbrains.annotations.Nullable;

public interface SubLevelSuggestionProvider {
    @Nullable
    SubLevel getSelectedSubLevel();
}
