// Stand-in for Create: com.simibubi.create.content.logistics.box.PackageItem.
package com.simibubi.create.content.logistics.box;

public class PackageItem {
}
