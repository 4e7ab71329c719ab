// Stand-in for Create's ContraptionControlsMovement: the controls' floor selection on an elevator.
package com.simibubi.create.content.contraptions.actors.contraptionControls;

import com.simibubi.create.content.contraptions.elevator.ElevatorContraption;

public class ContraptionControlsMovement {
    /** Resolves the selected index, kept within the floor list, to that floor's Y. */
    public static void tickFloorSelection(ElevatorFloorSelection selection, ElevatorContraption elevator) {
        if (elevator.namesList.isEmpty()) {
            return;
        }
        selection.currentIndex = Math.max(0, Math.min(selection.currentIndex, elevator.namesList.size() - 1));
        selection.currentTargetY = elevator.namesList.get(selection.currentIndex).getFirst();
    }

    public static class ElevatorFloorSelection {
        public int currentIndex;
        public int currentTargetY;
    }
}
