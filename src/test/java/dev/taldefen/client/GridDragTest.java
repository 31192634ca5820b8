package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

class GridDragTest {
    // Crafting mode at 480x270: JEI list slots at (343+21*i, 88), grid slot k at (148+24*(k%3), 101+24*(k/3)),
    // output at (250, 129).
    @Test
    void dragDropsFillSwapMoveClearAndReturn() {
        GameClient client = Play.client("item minecraft:stick Stick", "item minecraft:diamond Diamond",
                "item minecraft:coal Coal", "key K",
                "drag 343 88 148 101",   // stick -> slot 0
                "drag 364 88 250 129",   // diamond -> output
                "drag 385 88 172 125",   // coal -> slot 4
                "drag 148 101 172 125"); // slot 0 <-> slot 4
        Object designer = Play.designer(client);
        assertEquals("[coal, -, -, -, stick, -, -, -, -] diamond", grid(designer));

        client.run("click 172 125", "drag 172 125 196 149"); // pick up in place; move slot 4 -> slot 8
        assertEquals("[coal, -, -, -, -, -, -, -, stick] diamond", grid(designer));

        client.run("drag 196 149 250 129"); // slot 8 onto the output: the two swap
        assertEquals("[coal, -, -, -, -, -, -, -, diamond] stick", grid(designer));

        client.run("drag 343 88 200 170", "drag 148 101 200 170"); // drops outside: list item gone, slot item back
        assertEquals("[coal, -, -, -, -, -, -, -, diamond] stick", grid(designer));

        client.run("click 196 149 1", "click 250 129 1"); // right-click clears slot 8 and the output
        assertEquals("[coal, -, -, -, -, -, -, -, -] -", grid(designer));
    }

    private static String grid(Object designer) {
        Object[] inputs = (Object[]) Play.get(designer, "recipeInputs");
        return Arrays.toString(Arrays.stream(inputs).map(GridDragTest::name).toArray()) + " "
                + name(Play.get(designer, "recipeOutput"));
    }

    private static String name(Object stack) {
        return stack == null ? "-" : String.valueOf(stack).replace("1 minecraft:", "");
    }
}
