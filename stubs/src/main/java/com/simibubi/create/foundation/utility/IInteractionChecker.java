// Stand-in for Create: com.simibubi.create.foundation.utility.IInteractionChecker.
package com.simibubi.create.foundation.utility;

public interface IInteractionChecker {
}
