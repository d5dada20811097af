// Stand-in for Create: com.simibubi.create.content.contraptions.AssemblyException.
package com.simibubi.create.content.contraptions;

public class AssemblyException {
}
