/*
 * Tests the debug command as typed through the dispatcher: the status, on and off replies read
 * from the client chat list, the return values, and the refusal of players without permission.
 * Each test logs out afterwards.
 */
package dev.zenvetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ZenveTiaDebugTest {
    /**
     * The client singleton's chat list, where command replies to the client's own player end up.
     */
    private final List<Component> chat = Minecraft.getInstance().gui.getChat();

    @AfterEach
    void logOut() {
        TestGame.logOut();
    }

    @Test
    void operatorSwitchesDebugWithTypedCommands() throws Exception {
        CommandDispatcher<CommandSourceStack> dispatcher = TestGame.startServer();
        ServerPlayer operator = TestGame.player(new ServerLevel(), 4, BlockPos.ZERO);
        CommandSourceStack source = operator.createCommandSourceStack();

        // Status returns 0 while debug is off and 1 while it is on.
        assertEquals(0, dispatcher.execute("zenvetia debug status", source));
        assertEquals("Colony Lifts debug is OFF.", chat.getLast().getString());
        assertEquals(1, dispatcher.execute("zenvetia debug on", source));
        assertEquals("Colony Lifts debug ON: route/contact/stage diagnostics are visible.", chat.getLast().getString());
        assertEquals(1, dispatcher.execute("zenvetia debug status", source));
        assertEquals("Colony Lifts debug is ON.", chat.getLast().getString());
        assertEquals(1, dispatcher.execute("zenvetia debug off", source));
        assertEquals("Colony Lifts debug OFF.", chat.getLast().getString());
        assertEquals(0, dispatcher.execute("zenvetia debug status", source));
    }

    @Test
    void playerWithoutPermissionIsRefused() throws Exception {
        CommandDispatcher<CommandSourceStack> dispatcher = TestGame.startServer();
        ServerPlayer player = TestGame.player(new ServerLevel(), 0, BlockPos.ZERO);

        // Without permission the command fails its requirement, and Brigadier reports that as a
        // CommandSyntaxException.
        assertThrows(CommandSyntaxException.class,
                () -> dispatcher.execute("zenvetia debug on", player.createCommandSourceStack()));
        // Checking from the console confirms that the refused attempt left debug off.
        assertEquals(0, dispatcher.execute("zenvetia debug status", new CommandSourceStack(null, CommandSourceStack.CONSOLE_PERMISSION)));
    }
}
