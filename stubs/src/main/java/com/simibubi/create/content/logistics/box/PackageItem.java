// Stand-in for Create: com.simibubi.create.content.logistics.box.PackageItem.
package com.simibubi.create.content.logistics.box;

import java.util.Arrays;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A package: an item carrying an address (in its custom name). */
public class PackageItem extends Item {
    public PackageItem(Properties properties) {
        super(properties);
    }

    public static boolean isPackage(ItemStack stack) {
        return stack.getItem() instanceof PackageItem;
    }

    public static String getAddress(ItemStack stack) {
        // This stub reads the address from the custom name, unlike Create, which keeps it in a
        // data component of its own.
        return isPackage(stack) && stack.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME)
            ? stack.getHoverName().getString() : "";
    }

    public static boolean matchAddress(ItemStack box, String address) {
        return matchAddress(getAddress(box), address);
    }

    /** Addresses match ignoring case; '*' in the filter stands for any text. */
    public static boolean matchAddress(String boxAddress, String address) {
        if (address.isBlank())
            return boxAddress.isBlank();
        if (address.equals("*") || boxAddress.equals("*"))
            return true;
        String pattern = "(?i)" + Arrays.stream(address.split("\\*", -1))
            .map(java.util.regex.Pattern::quote).reduce((a, b) -> a + ".*" + b).orElse("");
        return boxAddress.matches(pattern);
    }
}
