// Stand-in for Create's ElevatorContactBlock: a solid contact facing the shaft, powered while the
// cabin stands at it, that calls the cabin to its own Y.
package com.simibubi.create.content.contraptions.elevator;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

public class ElevatorContactBlock extends Block {
    public static final Property<Direction> FACING = new Property<>("facing");
    public static final Property<Boolean> POWERING = new Property<>("powering");

    public ElevatorContactBlock() {
        super(true);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(POWERING, false));
    }

    /** The coords of the loaded column that holds this contact, or null when none does. */
    @Nullable
    public static ElevatorColumn.ColumnCoords getColumnCoords(Level level, BlockPos pos) {
        for (Map.Entry<ElevatorColumn.ColumnCoords, ElevatorColumn> entry : ElevatorColumn.LOADED_COLUMNS.get(level).entrySet()) {
            if (entry.getValue().getContacts().contains(pos)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * The state, level and powered arguments are ignored here; Create's also updates the contact's
     * block state.
     */
    public void callToContactAndUpdate(ElevatorColumn column, BlockState state, Level level, BlockPos pos, boolean powered) {
        column.target(pos.getY());
    }
}
