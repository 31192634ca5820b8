/*
 * Starts a client with one item and presses K, then checks the container screen, the designer
 * inside it, the loaded item list and the single registered transfer handler class. After leaving
 * the world, K must open no screen.
 */
package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

/** J0: the mod starts as NeoForge and JEI load it; K opens the designer while a player is in a world. */
class OpenDesignerTest {
    @Test
    void keyOpensDesignerOnlyInAWorld() {
        GameClient client = Play.client("item minecraft:stick Stick", "key K");
        assertEquals("screen KrdContainerScreen", client.log.get(client.log.size() - 1));
        assertInstanceOf(KrdContainerScreen.class, client.minecraft().screen);
        assertInstanceOf(RecipeDesignerScreen.class, Play.designer(client));
        // An empty loadError means the designer got its items from JEI.
        assertEquals("", Play.get(Play.designer(client), "loadError"), "JEI's items loaded");
        // One registered item, so one listed item.
        assertEquals(1, ((List<?>) Play.get(Play.designer(client), "filteredItems")).size());
        // KrdRecipeMenu must be the only transfer handler class registered.
        assertEquals(List.of(KrdRecipeMenu.class), client.transferHandlerClasses());

        // Once the player has left, K opens nothing and the log ends with the leave.
        client.run("leave", "key K");
        assertNull(client.minecraft().screen);
        assertEquals("left the world", client.log.get(client.log.size() - 1));
    }
}
