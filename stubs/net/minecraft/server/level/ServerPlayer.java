// Stand-in for Minecraft's ServerPlayer in a one-process game: its messages go to the one client
// when it is that client's player, through ClientChatReceivedEvent.System on the game bus and,
// when not cancelled, into the vanilla action bar (overlay) or chat.
package net.minecraft.server.level;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ServerPlayer extends Player {
    private final int permissionLevel;

    public ServerPlayer(ServerLevel level, int permissionLevel) {
        super(level);
        this.permissionLevel = permissionLevel;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, permissionLevel);
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        Minecraft client = Minecraft.getInstance();
        // Messages to any other player are dropped, not sent over the network.
        if (client.player != this) {
            return;
        }
        ClientChatReceivedEvent.System event = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(message, overlay));
        if (!event.isCanceled()) {
            client.gui.show(event.getMessage(), overlay);
        }
    }
}
