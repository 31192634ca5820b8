package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

class DesignerOpensTest {
    @Test
    void openedDesignerShowsJeisItems() {
        GameClient client = Play.client("item minecraft:stick Stick", "item minecraft:diamond Diamond", "key K");
        Object designer = Play.designer(client);
        assertEquals("", Play.get(designer, "loadError"));
        assertEquals(2, ((List<?>) Play.get(designer, "filteredItems")).size());
    }
}
