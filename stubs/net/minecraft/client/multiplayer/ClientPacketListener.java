// Stand-in for Minecraft's ClientPacketListener (host program): the player's connection. There is
// no server here, so each command sent is handed to the listener the host gives it.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

public class ClientPacketListener {
    private final Consumer<String> server;

    public ClientPacketListener(Consumer<String> server) { this.server = server; }

    public void sendCommand(String command) { server.accept(command); }
}
