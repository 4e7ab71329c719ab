// Stand-in for Create's ElevatorColumn: the contacts along one elevator shaft and the Y its cabin
// is sent to, registered per level in LOADED_COLUMNS.
package com.simibubi.create.content.contraptions.elevator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.createmod.catnip.data.IntAttached;
import net.createmod.catnip.data.WorldAttached;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ElevatorColumn {
    public static final WorldAttached<Map<ColumnCoords, ElevatorColumn>> LOADED_COLUMNS = new WorldAttached<>(level -> new HashMap<>());

    private final List<BlockPos> contacts = new ArrayList<>();
    private boolean active;
    private boolean targetAvailable;
    private int targetedYLevel;

    @Nullable
    public static ElevatorColumn get(Level level, ColumnCoords coords) {
        return LOADED_COLUMNS.get(level).get(coords);
    }

    public static ElevatorColumn getOrCreate(Level level, ColumnCoords coords) {
        return LOADED_COLUMNS.get(level).computeIfAbsent(coords, ignored -> new ElevatorColumn());
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Contacts in order of Y. */
    public List<BlockPos> getContacts() {
        return contacts;
    }

    public void addAt(BlockPos contact) {
        contacts.add(contact.immutable());
        contacts.sort(Comparator.comparingInt(BlockPos::getY));
    }

    /** One entry per contact, in order of Y, named by its height. */
    public List<IntAttached<String>> compileNamesList() {
        // Names each contact by its height; Create's uses each contact's own short and long names.
        return contacts.stream().map(contact -> IntAttached.with(contact.getY(), "Y " + contact.getY())).toList();
    }

    public void target(int yLevel) {
        targetAvailable = true;
        targetedYLevel = yLevel;
    }

    public boolean isTargetAvailable() {
        return targetAvailable;
    }

    public int getTargetedYLevel() {
        return targetedYLevel;
    }

    public record ColumnCoords(int x, int z, Direction side) {
    }
}
