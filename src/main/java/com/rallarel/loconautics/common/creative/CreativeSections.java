/*
 * Registers the creative-tab sections and inserts blank padding into a flat item list, so that
 * each section starts on a fresh 9-slot row. Each section gets a full blank row for its banner,
 * and its first item goes on the row after that. layout first resets every section's row and then
 * records it again, so row() means something only after the latest layout call.
 */
package com.rallarel.loconautics.common.creative;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.combustion.SmallEngineBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CreativeSections {
  public static final int ROW_SIZE = 9;

  /**
   * Sections are added in declaration order as the static fields initialise, and layout checks
   * them in this order for every stack.
   */
  private static final List<CreativeSection> ALL = new ArrayList<>();

  // Register new sections here.
  public static final CreativeSection BOILERWORKS =
      add("boilerworks", () -> BoilerBlocks.FIREBOX_ITEM.get());

  public static final CreativeSection DIESELWORKS =
      add("dieselworks", () -> SmallEngineBlocks.ENGINE_ITEMS.get(SmallEngineBlocks.TAB_COLOR).get());

  private CreativeSections() {}

  private static CreativeSection add(String id, Supplier<? extends Item> first) {
    CreativeSection section = new CreativeSection(id, first);
    ALL.add(section);
    return section;
  }

  /** Every registered section. */
  public static List<CreativeSection> all() {
    return ALL;
  }

  /** Lays {@code items} out into creative's 9-slot rows, each section on its own labelled row. */
  public static List<ItemStack> layout(List<ItemStack> items) {
    for (CreativeSection section : ALL) {
      section.place(-1);
    }

    List<ItemStack> laid = new ArrayList<>(items.size() + ROW_SIZE * (ALL.size() + 1));
    // The leading blank row (row 0) is always added, even when no section matches any stack.
    pad(laid, ROW_SIZE);

    for (ItemStack stack : items) {
      for (CreativeSection section : ALL) {
        // The row() < 0 check means a section is placed only at its first matching stack; later
        // copies of that item are laid out in place.
        if (section.row() < 0 && stack.is(section.first())) {
          // Fills the current row up to a multiple of 9: with 12 stacks laid, 12 % 9 = 3, so 6
          // blanks are added; with 18 laid, (9 - 0) % 9 = 0 adds none.
          pad(laid, (ROW_SIZE - laid.size() % ROW_SIZE) % ROW_SIZE);
          // Records the row that begins here, which stays blank as the banner row. With 18 laid,
          // row = 2, 9 blanks follow, and the stack lands at index 27, on row 3.
          section.place(laid.size() / ROW_SIZE);
          pad(laid, ROW_SIZE);
        }
      }
      laid.add(stack);
    }
    return laid;
  }

  private static void pad(List<ItemStack> list, int count) {
    for (int i = 0; i < count; i++) {
      list.add(ItemStack.EMPTY);
    }
  }
}
