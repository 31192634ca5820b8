// Stand-in for NeoForge's RegisterKeyMappingsEvent (mod loader): a mod registers its keys here.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping key) { KeyMapping.register(key); }
}
