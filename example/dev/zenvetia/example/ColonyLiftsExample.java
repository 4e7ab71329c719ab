/*
 * Runs one scripted session from start to end. It builds the mod, registers the debug client and
 * fills a command dispatcher, then builds a two-floor world with one assembled elevator and sends
 * three citizens to the upper floor with debug on. It ticks server and client together, dumping
 * the drawn overlay now and then. Finally it makes a sneaking click on the contact, saves,
 * rebuilds the level from the same save map and clicks again. The saveFolder map and the Minecraft
 * singleton's level and player, which join repoints, are the state shared across these steps.
 */
package dev.zenvetia.example;

import com.minecolonies.core.entity.citizen.EntityCitizen;
import com.mojang.brigadier.CommandDispatcher;
import com.simibubi.create.content.contraptions.elevator.ElevatorColumn;
import com.simibubi.create.content.contraptions.elevator.ElevatorContraption;

import dev.zenvetia.ZenveTia;
import dev.zenvetia.ZenveTiaDebugClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Does the game's part, and no more: loads the mod, builds two floors joined by one Create
 * elevator, lets three citizens ride up with debug on, toggles the elevator by a sneaking click,
 * and saves and reloads the level's data.
 */
public final class ColonyLiftsExample {
    /**
     * Column at x 0, z 0 facing west; buildWorld leaves the 3 by 3 block area around it open as
     * the shaft.
     */
    private static final ElevatorColumn.ColumnCoords COLUMN = new ElevatorColumn.ColumnCoords(0, 0, Direction.WEST);
    /**
     * The block each click targets, on the lower floor at feet height, two blocks along X from the
     * column.
     */
    private static final BlockPos CONTACT = new BlockPos(2, 64, 0);

    private ColonyLiftsExample() {
    }

    public static void main(String[] args) throws Exception {
        new ZenveTia(BusBuilder.builder().build());
        // Registering the class subscribes its static handlers, so the overlay render and chat
        // events posted later reach them.
        NeoForge.EVENT_BUS.register(ZenveTiaDebugClient.class);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Posting this fills the dispatcher that the debug command below runs against.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));

        // The map acts as the save folder: level.save writes into it and the second buildWorld
        // reads from it, so the disabled-column state survives the rebuild.
        Map<String, CompoundTag> saveFolder = new HashMap<>();
        ServerLevel level = buildWorld(saveFolder);
        ServerPlayer player = join(level);
        List<EntityCitizen> citizens = new ArrayList<>();
        // All three destinations are on the upper floor (feet at Y 80); arrived pairs them with
        // citizens by list index.
        List<BlockPos> destinations = List.of(new BlockPos(10, 80, 3), new BlockPos(12, 80, -2), new BlockPos(8, 80, 4));
        for (int i = 0; i < destinations.size(); i++) {
            EntityCitizen citizen = new EntityCitizen(level);
            // Spawn points step one block per citizen: i 0 gives (9.5, 64, 3.5), i 2 gives (11.5,
            // 64, 1.5), all on lower-floor stone outside the shaft.
            citizen.setPos(9.5 + i, 64, 3.5 - i);
            citizen.getNavigation().setDesiredPos(destinations.get(i));
            level.addFreshEntity(citizen);
            citizens.add(citizen);
        }

        // Needs operator permission, which join grants with level 4; a level 0 player would be
        // refused.
        dispatcher.execute("zenvetia debug on", player.createCommandSourceStack());
        // The last chat line is the command's reply.
        System.out.println("chat: " + Minecraft.getInstance().gui.getChat().getLast().getString());

        // Stops at whichever comes first, all citizens on their destinations or 3000 ticks;
        // arrived is checked before each tick.
        for (int tick = 1; tick <= 3000 && !arrived(citizens, destinations); tick++) {
            level.tick();
            Minecraft.getInstance().tick();
            // One snapshot every 60 ticks, so at most 50 over the full budget.
            if (tick % 60 == 0) {
                System.out.println("overlay at tick " + tick + ":");
                // The canvas size feeds the layout, which centres rows horizontally and stacks
                // them above the hotbar.
                GuiGraphics graphics = new GuiGraphics(427, 240);
                // Posting the Post event for the overlay-message layer is what makes the debug
                // client draw; drawn() returns the rows it recorded.
                NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(VanillaGuiLayers.OVERLAY_MESSAGE, graphics));
                graphics.drawn().forEach(row -> System.out.printf("  (%.1f, %.1f) x%.2f %s%n", row.x(), row.y(), row.scale(), row.text()));
            }
        }
        for (int i = 0; i < citizens.size(); i++) {
            System.out.println("citizen " + (i + 1) + " ended at " + citizens.get(i).blockPosition() + ", destination " + destinations.get(i));
        }

        // The contact handler acts only on a sneaking main-hand click, so shift must be down
        // first.
        player.setShiftKeyDown(true);
        // First click turns colonist use of this elevator off and reports it on the action bar.
        click(player);
        level.save();
        // The rebuilt level reads the same map, so the disabled column is loaded back; the
        // elevator is assembled again as well.
        ServerLevel reloaded = buildWorld(saveFolder);
        // Repoints the client singleton at the new level and player, so the next action bar read
        // shows this player's message.
        ServerPlayer rejoined = join(reloaded);
        rejoined.setShiftKeyDown(true);
        System.out.println("saved and reloaded the level's data");
        // Because the OFF state was loaded, this click turns colonist use back on.
        click(rejoined);
    }

    /** Stone floors under feet at Y 64 and 80, with the elevator's shaft left open. */
    private static ServerLevel buildWorld(Map<String, CompoundTag> saveFolder) {
        // Floors at Y 63 and 79 put feet at 64 and 80; x spans -6..16 and z -6..6.
        ServerLevel level = new ServerLevel(Level.OVERWORLD, saveFolder);
        for (int y : new int[] {63, 79}) {
            for (int x = -6; x <= 16; x++) {
                for (int z = -6; z <= 6; z++) {
                    // Skips the 3 by 3 area around the column: (1, -1) stays open, while (2, 0)
                    // gets stone, so the contact at (2, 64, 0) stands on it.
                    if (Math.abs(x) > 1 || Math.abs(z) > 1) {
                        level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
                    }
                }
            }
        }
        // Assembled after the floors, with the cabin spanning Y 64 to 80.
        ElevatorContraption.assemble(level, COLUMN, 64, 80);
        return level;
    }

    private static ServerPlayer join(ServerLevel level) {
        ServerPlayer player = new ServerPlayer(level, 4);
        player.setPos(6.5, 64, -3.5);
        level.addFreshEntity(player);
        // Pointing the client at server objects lets chat and action bar messages sent to this
        // player be read straight from Minecraft.getInstance().
        Minecraft.getInstance().level = level;
        Minecraft.getInstance().player = player;
        return player;
    }

    private static void click(ServerPlayer player) {
        // The posted event's cancel state is not checked here; only the action bar text is
        // printed.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, CONTACT));
        System.out.println("action bar: " + Minecraft.getInstance().gui.getOverlayMessage().getString());
    }

    /**
     * True only when every citizen stands on the destination with the same index; an empty list
     * gives true.
     */
    private static boolean arrived(List<EntityCitizen> citizens, List<BlockPos> destinations) {
        for (int i = 0; i < citizens.size(); i++) {
            if (!citizens.get(i).blockPosition().equals(destinations.get(i))) {
                return false;
            }
        }
        return true;
    }
}
