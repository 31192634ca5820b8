package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import net.minecraft.client.renderer.Rect2i;
import standin.GameClient;

/** J20: JEI's extra GUI area for the designer is one rectangle over the whole screen, also after a resize. */
class JeiExclusionTest {
    @Test
    void wholeScreenIsExcluded() {
        GameClient client = Play.client("size 400 300", "item minecraft:stick Stick", "key K");
        assertEquals("0,0 400x300", area(client));
        client.run("size 512 288");
        assertEquals("0,0 512x288", area(client));
    }

    private static String area(GameClient client) {
        List<?> areas = client.guiExtraAreas();
        assertEquals(1, areas.size());
        Rect2i rect = (Rect2i) areas.get(0);
        return rect.getX() + "," + rect.getY() + " " + rect.getWidth() + "x" + rect.getHeight();
    }
}
