/*
 * Operator-toggled server debug output for citizens using elevators. A single static enabled flag
 * gates every report: reportRouteSearch logs and shows a route-search line at most once per 20
 * game ticks per citizen, tickSession marks a leg's contacts and the destination with particles
 * every tenth citizen tick and shows a stage summary, and flash shows one line. Text goes through
 * showNearby to the action bar of players within 64 blocks, where the client overlay recognises it
 * by its "[Colony Lifts] " prefix.
 */
package dev.zenvetia;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

final class ZenveTiaDebug {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Game time of the last route-search report shown for each citizen UUID, used for the 20-tick
     * throttle.
     */
    private static final Map<UUID, Long> LAST_SEARCH_REPORT = new HashMap<>();
    /**
     * Off until an operator runs the on command; one flag for the whole server.
     */
    private static boolean enabled;

    private ZenveTiaDebug() {
    }

    /**
     * Operator-only command tree: /zenvetia debug on|off|status, which needs permission level
     * 2.
     */
    @SuppressWarnings("null")
    static void onRegisterCommands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal("zenvetia")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("debug")
                        .then(Commands.literal("on").executes(context -> {
                            enabled = true;
                            context.getSource().sendSuccess(() -> Component.literal("Colony Lifts debug ON: route/contact/stage diagnostics are visible."), false);
                            return 1;
                        }))
                        .then(Commands.literal("off").executes(context -> {
                            enabled = false;
                            // The client clears its overlay list when it receives exactly this
                            // text, so both must stay identical.
                            context.getSource().sendSuccess(() -> Component.literal("Colony Lifts debug OFF."), false);
                            return 1;
                        }))
                        .then(Commands.literal("status").executes(context -> {
                            context.getSource().sendSuccess(() -> Component.literal("Colony Lifts debug is " + (enabled ? "ON" : "OFF") + "."), false);
                            // Command result is 1 when on and 0 when off, so it can be tested by
                            // other commands.
                            return enabled ? 1 : 0;
                        })));
        event.getDispatcher().register(command);
    }

    static void reportRouteSearch(ServerLevel level, Mob citizen, BlockPos destination, String diagnostic) {
        if (!enabled) {
            return;
        }
        long now = level.getGameTime();
        // Defaulting to Long.MIN_VALUE / 2 lets a citizen's first report through: now - last stays
        // a large positive number, whereas Long.MIN_VALUE would overflow to negative and block it.
        long last = LAST_SEARCH_REPORT.getOrDefault(citizen.getUUID(), Long.MIN_VALUE / 2);
        if (now - last < 20) {
            return;
        }
        LAST_SEARCH_REPORT.put(citizen.getUUID(), now);
        String message = "[Colony Lifts] route search -> " + destination + " | " + diagnostic;
        LOGGER.info("{} citizen={}", message, citizen.getUUID());
        // End-rod particles one block above the destination mark the searched target.
        showNearby(level, citizen, message);
        level.sendParticles(
                ParticleTypes.END_ROD,
                destination.getX() + 0.5D,
                destination.getY() + 1.0D,
                destination.getZ() + 0.5D,
                4,
                0.25D,
                0.60D,
                0.25D,
                0.01D);
    }

    static void tickSession(
            ServerLevel level,
            Mob citizen,
            String stage,
            BlockPos destination,
            ElevatorNetwork.RouteLeg leg,
            int legNumber,
            int legCount,
            int queuePosition) {
        // Uses the citizen's own tick counter, so each citizen refreshes on its own tenth tick
        // rather than all at once.
        if (!enabled || citizen.tickCount % 10 != 0) {
            return;
        }
        // Composter particles at the entry contact, happy-villager particles at the exit contact
        // and fewer end-rod particles at the final destination.
        level.sendParticles(
                ParticleTypes.COMPOSTER,
                leg.entryContact().getX() + 0.5D,
                leg.entryContact().getY() + 0.8D,
                leg.entryContact().getZ() + 0.5D,
                3,
                0.20D,
                0.40D,
                0.20D,
                0.01D);
        level.sendParticles(
                ParticleTypes.HAPPY_VILLAGER,
                leg.destinationContact().getX() + 0.5D,
                leg.destinationContact().getY() + 0.8D,
                leg.destinationContact().getZ() + 0.5D,
                3,
                0.20D,
                0.40D,
                0.20D,
                0.01D);
        level.sendParticles(
                ParticleTypes.END_ROD,
                destination.getX() + 0.5D,
                destination.getY() + 1.0D,
                destination.getZ() + 0.5D,
                2,
                0.15D,
                0.30D,
                0.15D,
                0.005D);
        // queuePosition is zero-based and shown one-based; a negative value means not queued and
        // adds nothing.
        String queueText = queuePosition >= 0 ? " queue#" + (queuePosition + 1) : "";
        // Known stage names get readable labels; any other stage string is shown as is.
        String displayStage = switch (stage) {
            case "WALK_TO_ENTRY" -> "WALKING TO ENTRY CONTACT";
            case "QUEUE" -> "WAITING IN QUEUE";
            case "WAIT_FOR_ELEVATOR" -> "WAITING FOR ELEVATOR";
            case "USE_CONTROLS" -> "USING CONTRAPTION CONTROLS";
            case "RIDE", "RIDE_FOLLOWER" -> "RIDING";
            default -> stage;
        };
        showNearby(level, citizen, "[Colony Lifts] "
                + displayStage
                + " | leg "
                + legNumber
                + "/"
                + legCount
                + queueText
                + " | selected elevator "
                + leg.key().x()
                + ","
                + leg.key().z()
                + " "
                + leg.key().side()
                + " | entry "
                + shortPos(leg.entryContact())
                + " -> exit "
                + shortPos(leg.destinationContact()));
    }

    static void flash(ServerLevel level, Mob citizen, String text) {
        if (enabled) {
            showNearby(level, citizen, "[Colony Lifts] " + text);
        }
    }

    private static void showNearby(ServerLevel level, Mob citizen, String message) {
        for (ServerPlayer player : level.players()) {
            // Compares squared distance against 64 blocks squared, avoiding a square root.
            if (player.distanceToSqr(citizen) <= 64.0D * 64.0D) {
                // The true flag sends it as an action-bar overlay, which is the only kind the
                // client overlay intercepts.
                player.displayClientMessage(Component.literal(message), true);
            }
        }
    }

    private static String shortPos(BlockPos pos) {
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }
}
