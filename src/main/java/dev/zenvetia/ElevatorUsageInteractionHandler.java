/*
 * Handles a sneaking main-hand right-click on an elevator contact. It cancels the normal
 * interaction on both sides, then on the server resolves the contact's column, flips its disabled
 * state and shows the new state in the player's action bar.
 */
package dev.zenvetia;

import com.simibubi.create.content.contraptions.elevator.ElevatorColumn;
import com.simibubi.create.content.contraptions.elevator.ElevatorContactBlock;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Shift-right-click toggles colonist use of one exact elevator column.
 */
final class ElevatorUsageInteractionHandler {
    private ElevatorUsageInteractionHandler() {
    }

    static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Off-hand events are ignored so one click toggles only once.
        if (event.getHand() != InteractionHand.MAIN_HAND || !event.getEntity().isShiftKeyDown()) {
            return;
        }

        BlockState state = event.getLevel().getBlockState(event.getPos());
        if (!(state.getBlock() instanceof ElevatorContactBlock)) {
            return;
        }

        // Cancelling comes before the server check so the client side also skips the contact's own
        // use action.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);

        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        ElevatorColumn.ColumnCoords coords = ElevatorContactBlock.getColumnCoords(level, event.getPos());
        // The column could not be found, so nothing is toggled and the player gets a message
        // instead.
        if (coords == null) {
            event.getEntity().displayClientMessage(Component.literal("Colony Lifts: Could not identify this elevator"), true);
            return;
        }

        ElevatorNetwork.ElevatorKey key = ElevatorNetwork.ElevatorKey.of(level, coords);
        boolean allowed = ElevatorUsageData.toggle(level, key);
        event.getEntity().displayClientMessage(Component.literal(allowed
                ? "Colony Lifts: Colonists ON for this elevator"
                : "Colony Lifts: Colonists OFF for this elevator"), true);
    }
}
