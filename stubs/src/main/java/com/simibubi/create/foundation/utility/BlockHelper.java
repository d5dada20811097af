// Stand-in for Create: com.simibubi.create.foundation.utility.BlockHelper.
package com.simibubi.create.foundation.utility;

public class BlockHelper {
}
