// Stand-in for Minecraft's CompoundTag: named values read with Minecraft's rules, where a missing
// or mistyped key reads as 0, false, "" or an empty tag or list.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public void put(String key, Tag tag) {
        values.put(key, tag);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    /**
     * Type 99, any number in Minecraft, never matches here.
     */
    public boolean contains(String key, int type) {
        return values.containsKey(key) && typeOf(values.get(key)) == type;
    }

    public void remove(String key) {
        values.remove(key);
    }

    /**
     * Only int values read here; Minecraft also converts other number types.
     */
    public int getInt(String key) {
        return values.get(key) instanceof Integer value ? value : 0;
    }

    public String getString(String key) {
        return values.get(key) instanceof String value ? value : "";
    }

    public boolean getBoolean(String key) {
        return values.get(key) instanceof Byte value && value != 0;
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag value ? value : new CompoundTag();
    }

    /** An absent list, or one whose elements are not of the given type, reads as an empty list. */
    public ListTag getList(String key, int elementType) {
        if (values.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    private static int typeOf(Object value) {
        if (value instanceof Tag tag) {
            return tag.getId();
        }
        if (value instanceof Byte) {
            return TAG_BYTE;
        }
        return value instanceof Integer ? TAG_INT : TAG_STRING;
    }
}
