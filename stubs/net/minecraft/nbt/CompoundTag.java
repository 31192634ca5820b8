// Stand-in for Minecraft's CompoundTag (host program): named string values.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CompoundTag {
    /**
     * Strings only, so get returns a String here and a Tag in Minecraft.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    public void putString(String key, String value) { values.put(key, value); }

    public String getString(String key) { return values.getOrDefault(key, ""); }

    public Object get(String key) { return values.get(key); }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        copy.values.putAll(values);
        return copy;
    }

    @Override public String toString() {
        StringBuilder out = new StringBuilder("{");
        values.forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append(k).append(":\"").append(v).append('"'));
        return out.append('}').toString();
    }
}
