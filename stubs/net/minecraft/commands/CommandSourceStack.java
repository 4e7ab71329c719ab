// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player, or the console when
// null) and with which permission level.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    public static final int CONSOLE_PERMISSION = 4;

    @Nullable
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(@Nullable ServerPlayer player, int permissionLevel) {
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * allowLogging is ignored, unlike Minecraft, which then tells operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        if (player != null) {
            player.sendSystemMessage(message.get());
        } else {
            System.out.println(message.get().getString());
        }
    }
}
