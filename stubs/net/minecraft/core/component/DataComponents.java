// Stand-in for Minecraft's DataComponents (host program): the custom data component.
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    /**
     * Only this component is defined here; Minecraft's DataComponents defines many.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>();

    static {
        BuiltInRegistries.DATA_COMPONENT_TYPE.register(ResourceLocation.fromNamespaceAndPath("minecraft", "custom_data"), CUSTOM_DATA);
    }

    private DataComponents() {}
}
