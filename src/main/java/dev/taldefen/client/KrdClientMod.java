package dev.taldefen.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side entry: registers the key that opens the designer and runs the per-tick world check
 * that keeps or wipes the drafts.
 */
@Mod(value = KrdClientMod.MOD_ID, dist = Dist.CLIENT)
public final class KrdClientMod {
    public static final String MOD_ID = "kubejs_recipe_designer";

    /** Default key K (GLFW 75). */
    private static final KeyMapping OPEN_DESIGNER = new KeyMapping("key.kubejs_recipe_designer.open", 75, "key.categories.kubejs_recipe_designer");

    public KrdClientMod(IEventBus modEventBus) {
        modEventBus.addListener(RegisterKeyMappingsEvent.class, event -> event.register(OPEN_DESIGNER));
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> onClientTick());
        System.out.println("[KRD v1.1] Client mod loaded");
    }

    private static void onClientTick() {
        RecipeEditorLogic.tickWorldState();
        while (OPEN_DESIGNER.consumeClick()) {
            // The v1.1 shell, so that JEI's "+" and its exclusion area find the designer.
            if (Minecraft.getInstance().player != null) Minecraft.getInstance().setScreen(new KrdContainerScreen());
        }
    }
}
