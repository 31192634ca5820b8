// Stand-in for Minecraft's player Inventory (host program): only a type here.
package net.minecraft.world.entity.player;

public class Inventory {
}
