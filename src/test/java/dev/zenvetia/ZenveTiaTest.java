/*
 * Starts the test server through TestGame and runs "zenvetia debug status" as the console,
 * expecting that command to be registered and to return 0.
 */
package dev.zenvetia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.Test;

class ZenveTiaTest {
    @Test
    void loadingTheModRegistersTheCommandListener() throws Exception {
        CommandDispatcher<CommandSourceStack> dispatcher = TestGame.startServer();

        CommandSourceStack console = new CommandSourceStack(null, CommandSourceStack.CONSOLE_PERMISSION);
        // A word with no registered node, or a requirement that rejects the console, makes execute
        // throw and fails the test.
        assertEquals(0, dispatcher.execute("zenvetia debug status", console));
    }
}
