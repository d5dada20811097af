// Stand-in for Create: com.simibubi.create.content.processing.sequenced.SequencedAssemblyRecipe.
package com.simibubi.create.content.processing.sequenced;

public class SequencedAssemblyRecipe {
}
