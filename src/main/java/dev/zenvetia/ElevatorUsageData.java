/*
 * Keeps a saved set of elevator column keys that colonists may not use, stored in the level as a
 * list of compound tags. isDisabled and toggle both reach the data through the level's data
 * storage, which creates an empty set on first use. toggle marks the data dirty after each flip so
 * the change is written out.
 */
package dev.zenvetia;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists which exact Create Elevator columns colonists may not use.
 * Entries are keyed by dimension, X/Z column and side.
 */
final class ElevatorUsageData extends SavedData {
    private static final String DATA_NAME = "zenvetia_disabled_elevators";
    private static final String TAG_DISABLED = "DisabledElevators";
    /**
     * The factory builds an empty instance when nothing is saved and uses load when an entry named
     * DATA_NAME exists.
     */
    private static final Factory<ElevatorUsageData> FACTORY = new Factory<>(
            ElevatorUsageData::new,
            ElevatorUsageData::load,
            DataFixTypes.LEVEL);

    private final Set<ElevatorNetwork.ElevatorKey> disabledElevators = new HashSet<>();

    private ElevatorUsageData() {
    }

    private static ElevatorUsageData load(CompoundTag tag, HolderLookup.Provider registries) {
        ElevatorUsageData data = new ElevatorUsageData();
        // A missing list reads as empty, so a fresh tag loads with no disabled columns.
        ListTag list = tag.getList(TAG_DISABLED, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            String dimension = entry.getString("Dimension");
            String sideName = entry.getString("Side");
            Direction side = Direction.byName(sideName);
            // Entries with an empty dimension or an unknown side name are dropped, while missing X
            // or Z values read as 0.
            if (dimension.isEmpty() || side == null) continue;
            data.disabledElevators.add(new ElevatorNetwork.ElevatorKey(
                    dimension,
                    entry.getInt("X"),
                    entry.getInt("Z"),
                    side));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ElevatorNetwork.ElevatorKey key : this.disabledElevators) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Dimension", key.dimension());
            entry.putInt("X", key.x());
            entry.putInt("Z", key.z());
            // The side is stored by name so Direction.byName can read it back in load.
            entry.putString("Side", key.side().getName());
            list.add(entry);
        }
        tag.put(TAG_DISABLED, list);
        return tag;
    }

    private static ElevatorUsageData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    static boolean isDisabled(ServerLevel level, ElevatorNetwork.ElevatorKey key) {
        return get(level).disabledElevators.contains(key);
    }

    /**
     * @return true when colonists are now allowed to use the elevator.
     */
    static boolean toggle(ServerLevel level, ElevatorNetwork.ElevatorKey key) {
        // A successful remove means the column was disabled and is now allowed; otherwise it is
        // added and becomes disabled. Both cases mark the data dirty.
        ElevatorUsageData data = get(level);
        boolean allowed;
        if (data.disabledElevators.remove(key)) {
            allowed = true;
        } else {
            data.disabledElevators.add(key);
            allowed = false;
        }
        data.setDirty();
        return allowed;
    }
}
