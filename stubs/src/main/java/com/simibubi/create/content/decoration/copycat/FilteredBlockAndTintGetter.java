// Stand-in for Create: com.simibubi.create.content.decoration.copycat.FilteredBlockAndTintGetter.
package com.simibubi.create.content.decoration.copycat;

public class FilteredBlockAndTintGetter {
}
