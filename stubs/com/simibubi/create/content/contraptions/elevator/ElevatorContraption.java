// Stand-in for Create's ElevatorContraption: a cabin on one column, with the assembly step that
// builds an elevator into a level.
package com.simibubi.create.content.contraptions.elevator;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.actors.contraptionControls.ContraptionControlsMovingInteraction;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import java.util.Arrays;
import java.util.List;

import net.createmod.catnip.data.IntAttached;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.apache.commons.lang3.tuple.MutablePair;

public class ElevatorContraption extends Contraption {
    public List<IntAttached<String>> namesList = List.of();
    public boolean arrived;
    private final ElevatorColumn.ColumnCoords column;

    public ElevatorContraption(ElevatorColumn.ColumnCoords column) {
        this.column = column;
    }

    /**
     * Assembly: places a contact facing the shaft two blocks from the column's centre on the
     * column's side at each Y, registers the active column, and spawns a 3x3 cabin floor with
     * Contraption Controls next to the contacts, standing at the lowest contact. The floors and
     * the free shaft around the column are the builder's.
     */
    public static ControlledContraptionEntity assemble(Level level, ElevatorColumn.ColumnCoords coords, int... contactYs) {
        ElevatorColumn column = ElevatorColumn.getOrCreate(level, coords);
        for (int y : contactYs) {
            BlockPos contact = new BlockPos(coords.x(), y, coords.z()).relative(coords.side().getOpposite(), 2);
            level.setBlockAndUpdate(contact, AllBlocks.ELEVATOR_CONTACT.defaultBlockState().setValue(ElevatorContactBlock.FACING, coords.side()));
            column.addAt(contact);
        }
        column.setActive(true);
        int lowest = Arrays.stream(contactYs).min().orElseThrow();
        column.target(lowest);

        ElevatorContraption contraption = new ElevatorContraption(coords);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                BlockPos local = new BlockPos(x, 0, z);
                contraption.blocks.put(local, new StructureTemplate.StructureBlockInfo(local, Blocks.STONE.defaultBlockState(), null));
            }
        }
        BlockPos controls = BlockPos.ZERO.relative(coords.side().getOpposite()).above();
        StructureTemplate.StructureBlockInfo info = new StructureTemplate.StructureBlockInfo(
                controls, AllBlocks.CONTRAPTION_CONTROLS.defaultBlockState(), null);
        contraption.blocks.put(controls, info);
        contraption.interactors.put(controls, new ContraptionControlsMovingInteraction());
        contraption.actors.put(controls, MutablePair.of(info, new MovementContext()));

        ControlledContraptionEntity cabin = new ControlledContraptionEntity(level, contraption);
        cabin.setPos(coords.x() + 0.5, lowest - contraption.getContactYOffset(), coords.z() + 0.5);
        level.addFreshEntity(cabin);
        return cabin;
    }

    public ElevatorColumn.ColumnCoords getGlobalColumn() {
        return column;
    }

    /** Contacts line up with the cabin's feet level, one above its floor. */
    public int getContactYOffset() {
        // Fixed at 1 here; Create's ElevatorContraption stores an offset worked out at assembly.
        return 1;
    }

    public boolean isTargetUnreachable(int contactY) {
        ElevatorColumn elevatorColumn = ElevatorColumn.get(entity.level(), column);
        return elevatorColumn == null || elevatorColumn.getContacts().stream().noneMatch(contact -> contact.getY() == contactY);
    }
}
