package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;
import standin.StandInJei;

/** J2: R and U over a list item open JEI's recipes (OUTPUT) or uses (INPUT) for it; Escape comes back. */
class JeiRecipesTest {
    @Test
    void recipesAndUsesOfHoveredItem() {
        GameClient client = Play.client("item minecraft:stick Stick", "item minecraft:diamond Diamond", "key K");
        Object designer = Play.designer(client);
        Object shell = client.minecraft().screen;
        int slot = (int) Play.get(designer, "gridSlot") + (int) Play.get(designer, "gridGap");
        // The second item of the list; the frame after the click renders with the mouse over it.
        client.run("click " + ((int) Play.get(designer, "gridX") + slot + 4) + " " + ((int) Play.get(designer, "gridY") + 4), "key R");
        assertEquals(List.of("JEI recipes OUTPUT minecraft:diamond", "screen RecipesScreen"), last(client, 2));
        assertSame(shell, ((StandInJei.RecipesScreen) client.minecraft().screen).parent);

        client.run("key ESCAPE", "key U");
        assertEquals(List.of("screen KrdContainerScreen", "JEI uses INPUT minecraft:diamond", "screen RecipesScreen"), last(client, 3));
        client.run("key ESCAPE");
        assertSame(shell, client.minecraft().screen);
        assertInstanceOf(RecipeDesignerScreen.class, Play.designer(client));
    }

    private static List<String> last(GameClient client, int count) {
        return client.log.subList(client.log.size() - count, client.log.size());
    }
}
