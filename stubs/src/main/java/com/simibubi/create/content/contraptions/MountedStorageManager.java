// Stand-in for Create: com.simibubi.create.content.contraptions.MountedStorageManager.
package com.simibubi.create.content.contraptions;

public class MountedStorageManager {
}
