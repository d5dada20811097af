// Stand-in for Create: com.simibubi.create.foundation.utility.AdventureUtil.
package com.simibubi.create.foundation.utility;

public class AdventureUtil {
}
