// Stand-in for Create: com.simibubi.create.foundation.utility.RaycastHelper.
package com.simibubi.create.foundation.utility;

public class RaycastHelper {
}
