// Stand-in for Minecraft's LocalPlayer (host program): the player of this client.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    public LocalPlayer(Component name, ClientPacketListener connection) {
        super(name);
        this.connection = connection;
    }
}
