// Stand-in for Minecraft's ClientLevel (host program): non-null while a world is open.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
