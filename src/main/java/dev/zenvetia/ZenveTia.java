/*
 * Mod entry point whose constructor registers the elevator tick handler, the right-click handler
 * and debug command registration on the game event bus.
 */
package dev.zenvetia;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

@Mod(ZenveTia.MOD_ID)
public final class ZenveTia {
    public static final String MOD_ID = "zenvetia";

    public ZenveTia(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(ElevatorTravelManager::onEntityTick);
        NeoForge.EVENT_BUS.addListener(ElevatorUsageInteractionHandler::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(ZenveTiaDebug::onRegisterCommands);
    }
}
