/*
 * Opens the designer, presses Reload Scripts and checks the confirmation dialog through the
 * reloadOverlayOpen flag and the client's log of commands and screen changes. Cancel and Escape
 * close the dialog without sending a reload, while Enter and "Yes, Reload" each send one and close
 * the screen.
 */
package dev.taldefen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import dev.taldefen.Play;
import standin.GameClient;

class ReloadScriptsTest {
    // At 480x270: Reload Scripts at (178, 230, 76x20); its dialog's Cancel at (124, 159) and
    // "Yes, Reload" at (246, 159), both 110x20.
    @Test
    void confirmSendsReloadAndClosesCancelDoesNot() {
        GameClient client = Play.client("key K", "click 216 240");
        assertEquals(true, dialogOpen());
        // This point lies inside Cancel (124 to 234 by 159 to 179).
        client.run("click 179 169");
        assertEquals(false, dialogOpen());
        client.run("click 216 240", "key ESCAPE");
        assertEquals(false, dialogOpen());
        assertEquals(0, count(client.log, "command reload"));
        // After Escape the last screen change recorded is still the designer, so only the dialog
        // closed.
        assertEquals("screen KrdContainerScreen", client.log.get(client.log.size() - 1));

        client.run("click 216 240", "key ENTER");
        assertEquals(List.of("command reload", "screen none"), client.log.subList(client.log.size() - 2, client.log.size()));

        // K is needed again because the Enter confirmation closed the screen; the click at 301
        // hits "Yes, Reload".
        client.run("key K", "click 216 240", "click 301 169");
        assertEquals(List.of("command reload", "screen none"), client.log.subList(client.log.size() - 2, client.log.size()));
        assertEquals(2, count(client.log, "command reload"));
    }

    private static Object dialogOpen() {
        return Play.get(ExportRouting.class, "reloadOverlayOpen");
    }

    private static long count(List<String> log, String line) {
        return log.stream().filter(line::equals).count();
    }
}
