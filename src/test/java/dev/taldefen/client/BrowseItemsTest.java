/*
 * Loads 32 stone and 5 gear items, opens the designer and exercises the right-hand item panel:
 * paging by buttons and wheel, search filtering with an "@" namespace prefix, and choosing an item
 * by click. It then closes with Escape, reopens with K and checks that search text, page and
 * selection come back on the new designer object. Panel state is read straight from the designer's
 * fields filteredItems, page, searchText and selectedFilteredIndex.
 */
package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

/** J1: the right panel pages through JEI's items, searches them, and keeps search, page and selection on reopen. */
class BrowseItemsTest {
    @Test
    void searchPageAndKeepOnReopen() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 32; i++) lines.add("item minecraft:stone_" + i + " Stone " + i);
        for (int i = 0; i < 5; i++) lines.add("item kubejs:gear_" + i + " Gear " + i);
        lines.add("key K");
        GameClient client = Play.client(lines.toArray(new String[0]));
        Object d = Play.designer(client);
        // 32 + 5 = 37 items, unfiltered and in the order they were added.
        assertEquals(37, ids(d).size());
        assertEquals("minecraft:stone_0", ids(d).get(0));

        // Two pages: Next and the wheel stop at the last page; Previous and wheel-up go back.
        String next = at(d, "nextX", "nextY"), previous = at(d, "previousX", "previousY");
        String panel = at(d, "gridX", "gridY");
        // The second Next is pressed on the last page and leaves page 1.
        client.run("click " + next, "click " + next);
        assertEquals(1, Play.get(d, "page"));
        client.run("click " + previous);
        assertEquals(0, Play.get(d, "page"));
        // The wheel down is capped at page 1 the same way.
        client.run("scroll " + panel + " -1", "scroll " + panel + " -1");
        assertEquals(1, Play.get(d, "page"));
        client.run("scroll " + panel + " 1");
        assertEquals(0, Play.get(d, "page"));
        // The panel is left on page 1, so the page 0 check after typing shows that a new search
        // resets the page.
        client.run("click " + next);

        // Typing filters and starts at page 0; Backspace widens again; "@ns" keeps one namespace.
        client.run("click " + at(d, "searchX", "searchY"), "type stone_3");
        // Only ids containing "stone_3" stay: stone_3, stone_30 and stone_31.
        assertEquals(List.of("minecraft:stone_3", "minecraft:stone_30", "minecraft:stone_31"), ids(d));
        assertEquals(0, Play.get(d, "page"));
        client.run("key BACKSPACE");
        assertEquals("stone_", Play.get(d, "searchText"));
        // "stone_" matches the 32 stones only.
        assertEquals(32, ids(d).size());
        // Six Backspaces empty the search.
        for (int i = 0; i < 6; i++) client.run("key BACKSPACE");
        client.run("type @kub");
        assertEquals(List.of("kubejs:gear_0", "kubejs:gear_1", "kubejs:gear_2", "kubejs:gear_3", "kubejs:gear_4"), ids(d));
        // Four Backspaces remove "@kub".
        for (int i = 0; i < 4; i++) client.run("key BACKSPACE");
        // The click at the panel's first slot on page 1 selects filtered index 30, so a page holds
        // 30 items and 37 items make two pages.
        client.run("type @minecraft", "click " + next, "click " + panel);
        assertEquals(30, Play.get(d, "selectedFilteredIndex"));

        client.run("key ESCAPE", "key K");
        Object reopened = Play.designer(client);
        // The last two log lines show the screen closed and then a KrdContainerScreen opened
        // again.
        assertEquals(List.of("screen none", "screen KrdContainerScreen"), client.log.subList(client.log.size() - 2, client.log.size()));
        assertEquals("@minecraft", Play.get(reopened, "searchText"));
        assertEquals(32, ids(reopened).size());
        assertEquals(1, Play.get(reopened, "page"));
        assertEquals(30, Play.get(reopened, "selectedFilteredIndex"));
    }

    /** "X Y" inside the widget whose top-left corner the two fields hold. */
    private static String at(Object designer, String x, String y) {
        // 2 px in from the corner, so the point falls inside the widget.
        return ((int) Play.get(designer, x) + 2) + " " + ((int) Play.get(designer, y) + 2);
    }

    private static List<String> ids(Object designer) {
        List<String> out = new ArrayList<>();
        for (Object entry : (List<?>) Play.get(designer, "filteredItems")) out.add((String) Play.get(entry, "id"));
        return out;
    }
}
