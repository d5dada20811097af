// Stand-in for Create: com.simibubi.create.foundation.advancement.AllAdvancements.
package com.simibubi.create.foundation.advancement;

public class AllAdvancements {
}
