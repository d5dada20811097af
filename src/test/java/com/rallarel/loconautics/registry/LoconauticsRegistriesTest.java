/*
 * Uses reflection to gather every static DeferredHolder field of the mod's registry classes. After
 * the test server has started, it checks that each one resolves to the very object bound under its
 * id in the matching built-in registry. It then pairs fields by naming convention: X_ITEM with X
 * for block items, and X_BE with X for block entity types. Each pair must point at and produce the
 * right things. Counts of found fields and checked pairs guard against the reflection or the
 * naming match quietly finding nothing.
 */
package com.rallarel.loconautics.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoconauticsRegistriesTest {

    @BeforeAll
    static void start() {
        // Starting the shared test server first means registration has already run before any
        // holder is resolved.
        TestServer.get();
    }

    /** The DeferredHolder fields of a class, by field name. */
    private static Map<String, DeferredHolder<?, ?>> holders(Class<?> owner) throws IllegalAccessException {
        // A LinkedHashMap keeps the fields in declaration order, so the key list printed on
        // failure follows the source.
        Map<String, DeferredHolder<?, ?>> out = new LinkedHashMap<>();
        for (Field field : owner.getDeclaredFields()) {
            // Only static fields are taken, because field.get(null) reads a static value. The
            // declared type may be any subclass of DeferredHolder.
            if (Modifier.isStatic(field.getModifiers()) && DeferredHolder.class.isAssignableFrom(field.getType())) {
                out.put(field.getName(), (DeferredHolder<?, ?>) field.get(null));
            }
        }
        return out;
    }

    @Test
    void everyEntryIsBoundInItsRegistryUnderItsId() throws IllegalAccessException {
        Map<String, DeferredHolder<?, ?>> all = holders(LoconauticsRegistries.class);
        // putAll merges by field name, so a sound field that shares a name with a registry field
        // replaces it in the map.
        all.putAll(holders(LoconauticsSounds.class));
        // More than 50 is a floor that catches the reflection returning almost nothing. The
        // message lists what was found.
        assertTrue(all.size() > 50, all.keySet().toString());
        for (Map.Entry<String, DeferredHolder<?, ?>> e : all.entrySet()) {
            DeferredHolder<?, ?> holder = e.getValue();
            // The registry is looked up from the holder's own key, so each entry is checked in
            // whatever registry it declares.
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(holder.getKey().registry());
            assertNotNull(registry, e.getKey() + " has no registry " + holder.getKey().registry());
            assertEquals("loconautics", holder.getId().getNamespace(), e.getKey());
            assertTrue(registry.containsKey(holder.getId()), e.getKey() + " is not registered as " + holder.getId());
            // assertSame, not assertEquals: the holder must give back the very instance the
            // registry holds.
            assertSame(registry.get(holder.getId()), holder.get(), e.getKey());
        }
    }

    @Test
    void blockItemsPlaceTheirBlockAndBlockEntityTypesMakeTheirOwnEntities() throws IllegalAccessException {
        Map<String, DeferredHolder<?, ?>> all = holders(LoconauticsRegistries.class);
        int pairs = 0;
        for (Map.Entry<String, DeferredHolder<?, ?>> e : all.entrySet()) {
            String name = e.getKey();
            // An _ITEM field counts as a pair only when its value is a BlockItem and a field with
            // the suffix removed exists. Other items are skipped.
            if (name.endsWith("_ITEM") && e.getValue().get() instanceof BlockItem item && all.containsKey(name.replace("_ITEM", ""))) {
                assertSame(all.get(name.replace("_ITEM", "")).get(), item.getBlock(), name);
                pairs++;
            }
            if (name.endsWith("_BE") && all.containsKey(name.replace("_BE", ""))) {
                BlockEntityType<?> type = (BlockEntityType<?>) e.getValue().get();
                Block block = (Block) all.get(name.replace("_BE", "")).get();
                // isValid confirms that the type accepts the block's default state before create
                // is tried with it.
                assertTrue(type.isValid(block.defaultBlockState()), name);
                // The position is arbitrary. The entity is only built, never placed in the level.
                BlockEntity be = type.create(new BlockPos(5000, 70, 900), block.defaultBlockState());
                assertNotNull(be, name);
                assertSame(type, be.getType(), name + " makes a block entity of another type");
                pairs++;
            }
        }
        // At least 20 pairs must match, so a change in naming that breaks the convention fails
        // here instead of passing with nothing checked.
        assertTrue(pairs >= 20, "pairs checked: " + pairs);
    }
}
