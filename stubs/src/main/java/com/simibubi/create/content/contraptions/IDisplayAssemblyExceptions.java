// Stand-in for Create: com.simibubi.create.content.contraptions.IDisplayAssemblyExceptions.
package com.simibubi.create.content.contraptions;

/** A block entity that shows why its last assembly failed. */
public interface IDisplayAssemblyExceptions {
    /**
     * Create also gives this interface a default addExceptionToTooltip; this stub has only the
     * getter.
     */
    AssemblyException getLastAssemblyException();
}
