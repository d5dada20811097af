// Stand-in for Create: com.simibubi.create.AllSoundEvents.
package com.simibubi.create;

public class AllSoundEvents {
}
