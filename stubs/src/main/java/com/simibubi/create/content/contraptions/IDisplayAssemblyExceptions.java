// Stand-in for Create: com.simibubi.create.content.contraptions.IDisplayAssemblyExceptions.
package com.simibubi.create.content.contraptions;

public interface IDisplayAssemblyExceptions {
}
