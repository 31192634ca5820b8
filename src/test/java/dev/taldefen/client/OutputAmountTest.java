/*
 * Registers an item that stacks to 16 and checks the per-mode output amounts the amount box stores
 * in EditorOverlay.AMOUNTS. A typed amount may reach 64 with no output, is held to the output's
 * stack size, becomes 1 when typed as 0, and is kept per mode.
 */
package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import standin.GameClient;

class OutputAmountTest {
    // At 480x270 the crafting output is at (236, 115, 28x28) and its amount box at (235, 93, 30x18).
    @Test
    void typedAmountIsClampedToTheOutputsStackSize() {
        // Registered before the client starts, so the pearl is the second list item.
        BuiltInRegistries.ITEM.register(ResourceLocation.parse("minecraft:ender_pearl"),
                new Item(Component.literal("Ender Pearl"), 16));
        // 250 102 falls inside the amount box; typing 5 then 0 gives 50, within 64.
        GameClient client = Play.client("item minecraft:stick Stick", "item minecraft:ender_pearl Ender Pearl", "key K",
                "click 250 102", "type 5", "type 0"); // no output yet: up to 64
        assertEquals(50, amounts()[0]);

        // With the pearl as output, typing 9 and 9 gives 99, held to 16.
        client.run("drag 364 88 250 129", "click 250 102", "type 9", "type 9"); // an ender pearl stacks to 16
        assertEquals(16, amounts()[0]);
        // Ctrl+A selects the 16, so 0 replaces it, and the amount becomes 1.
        client.run("key A ctrl", "type 0");
        assertEquals(1, amounts()[0]);
        // Clicking 60 111 switches to mode 1, which has no output, so its 7 stands while modes 0
        // and 2 stay at 1.
        client.run("click 60 111", "click 250 102", "type 7");
        assertEquals("[1, 7, 1]", java.util.Arrays.toString(amounts()));
    }

    private static int[] amounts() {
        return (int[]) Play.get(EditorOverlay.class, "AMOUNTS");
    }
}
