// Stand-in for Create: com.simibubi.create.content.logistics.box.PackageStyles.
package com.simibubi.create.content.logistics.box;

public class PackageStyles {
}
