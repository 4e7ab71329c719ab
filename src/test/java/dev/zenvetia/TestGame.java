package dev.zenvetia;

import com.minecolonies.core.entity.citizen.EntityCitizen;
import com.mojang.brigadier.CommandDispatcher;
import com.simibubi.create.content.contraptions.elevator.ElevatorColumn;
import com.simibubi.create.content.contraptions.elevator.ElevatorContraption;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Does the game's part for the tests: loads the mod once per JVM and builds small worlds. */
final class TestGame {
    /**
     * Column at x 0, z 0 facing west; its lower contact is at (2, 64, 0).
     */
    static final ElevatorColumn.ColumnCoords COLUMN_A = new ElevatorColumn.ColumnCoords(0, 0, Direction.WEST);

    static {
        new ZenveTia(BusBuilder.builder().build());
        NeoForge.EVENT_BUS.register(ZenveTiaDebugClient.class);
    }

    private TestGame() {
    }

    /** A server start: posts RegisterCommandsEvent with a new dispatcher. */
    static CommandDispatcher<CommandSourceStack> startServer() {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        return dispatcher;
    }

    /** Stone floors at each Y (x -6..30, z -6..6) with a free shaft around every column. */
    static ServerLevel world(List<ElevatorColumn.ColumnCoords> shafts, int... floorYs) {
        ServerLevel level = new ServerLevel();
        for (int y : floorYs) {
            for (int x = -6; x <= 30; x++) {
                for (int z = -6; z <= 6; z++) {
                    int fx = x;
                    int fz = z;
                    // Leaves a 3x3 shaft free around every column. fx and fz are copies so the
                    // lambda can capture them.
                    if (shafts.stream().noneMatch(c -> Math.abs(c.x() - fx) <= 1 && Math.abs(c.z() - fz) <= 1)) {
                        level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
                    }
                }
            }
        }
        return level;
    }

    /** Two floors (feet at Y 64 and 80) joined by column A, its cabin at the bottom. */
    static ServerLevel twoFloors() {
        ServerLevel level = world(List.of(COLUMN_A), 63, 79);
        ElevatorContraption.assemble(level, COLUMN_A, 64, 80);
        return level;
    }

    static EntityCitizen citizen(ServerLevel level, BlockPos feet, BlockPos destination) {
        EntityCitizen citizen = new EntityCitizen(level);
        // Centers on the block, so blockPosition() equals feet.
        citizen.setPos(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
        citizen.getNavigation().setDesiredPos(destination);
        level.addFreshEntity(citizen);
        return citizen;
    }

    /** An operator player who is the client's own player. */
    static ServerPlayer player(ServerLevel level, int permissionLevel, BlockPos feet) {
        ServerPlayer player = new ServerPlayer(level, permissionLevel);
        player.setPos(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
        level.addFreshEntity(player);
        // Makes this the client's own player, so messages sent to it reach Minecraft's gui.
        Minecraft.getInstance().level = level;
        Minecraft.getInstance().player = player;
        return player;
    }

    static void logOut() {
        // LoggingOut is posted before the client is cleared. After a new login the debug overlay
        // shows nothing from before.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        Minecraft.getInstance().level = null;
        Minecraft.getInstance().player = null;
    }

    /** Ticks server and client until the condition holds; false when the budget runs out. */
    static boolean tickUntil(ServerLevel level, int budget, BooleanSupplier condition) {
        // Ticks server then client, and tests the condition only after both. It is never checked
        // before the first tick.
        for (int i = 0; i < budget; i++) {
            level.tick();
            Minecraft.getInstance().tick();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
