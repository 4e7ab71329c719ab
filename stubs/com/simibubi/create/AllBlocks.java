// Stand-in for Create's AllBlocks: the blocks an elevator is built from.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.actors.contraptionControls.ContraptionControlsBlock;
import com.simibubi.create.content.contraptions.elevator.ElevatorContactBlock;

public final class AllBlocks {
    public static final ElevatorContactBlock ELEVATOR_CONTACT = new ElevatorContactBlock();
    public static final ContraptionControlsBlock CONTRAPTION_CONTROLS = new ContraptionControlsBlock();

    private AllBlocks() {
    }
}
