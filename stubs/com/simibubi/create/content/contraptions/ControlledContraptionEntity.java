// Stand-in for Create's ControlledContraptionEntity: an elevator cabin that each tick moves toward
// its column's targeted Y, sets arrived there, and powers only the contact at its height.
package com.simibubi.create.content.contraptions;

import com.simibubi.create.content.contraptions.elevator.ElevatorColumn;
import com.simibubi.create.content.contraptions.elevator.ElevatorContactBlock;
import com.simibubi.create.content.contraptions.elevator.ElevatorContraption;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ControlledContraptionEntity extends AbstractContraptionEntity {
    public static final EntityType<ControlledContraptionEntity> TYPE =
            new EntityType<>(ResourceLocation.fromNamespaceAndPath("create", "controlled_contraption"));
    /** Blocks the cabin travels per tick. */
    private static final double SPEED = 0.25;

    public ControlledContraptionEntity(Level level, ElevatorContraption contraption) {
        super(TYPE, level, contraption);
    }

    @Override
    public void tick() {
        // The cabin moves itself toward the column's target here; in Create its controlling
        // pulley's block entity moves it.
        super.tick();
        ElevatorContraption elevator = (ElevatorContraption) contraption;
        ElevatorColumn column = ElevatorColumn.get(level(), elevator.getGlobalColumn());
        if (column == null) {
            return;
        }
        if (column.isTargetAvailable()) {
            double targetY = column.getTargetedYLevel() - elevator.getContactYOffset();
            double remaining = targetY - getY();
            elevator.arrived = Math.abs(remaining) <= SPEED;
            setPos(getX(), elevator.arrived ? targetY : getY() + Math.signum(remaining) * SPEED, getZ());
        }
        double contactHeight = getY() + elevator.getContactYOffset();
        for (BlockPos contact : column.getContacts()) {
            BlockState state = level().getBlockState(contact);
            if (state.getBlock() instanceof ElevatorContactBlock) {
                boolean powering = elevator.arrived && Math.abs(contact.getY() - contactHeight) < 0.5;
                if (state.getValue(ElevatorContactBlock.POWERING) != powering) {
                    level().setBlockAndUpdate(contact, state.setValue(ElevatorContactBlock.POWERING, powering));
                }
            }
        }
    }
}
