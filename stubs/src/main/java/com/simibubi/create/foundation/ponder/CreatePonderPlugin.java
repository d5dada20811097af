// Stand-in for Create: com.simibubi.create.foundation.ponder.CreatePonderPlugin.
package com.simibubi.create.foundation.ponder;

public class CreatePonderPlugin {
}
