// Stand-in for Create: com.simibubi.create.foundation.advancement.AdvancementBehaviour.
package com.simibubi.create.foundation.advancement;

public class AdvancementBehaviour {
}
