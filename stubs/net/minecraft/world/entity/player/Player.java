// Stand-in for Minecraft's Player (host program, not served by any registry).
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;

public class Player {
    private final Inventory inventory = new Inventory();
    private final Component name;

    public Player(Component name) { this.name = name; }

    public Inventory getInventory() { return inventory; }

    public Component getName() { return name; }
}
