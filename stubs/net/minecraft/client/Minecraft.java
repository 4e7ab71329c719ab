// Stand-in for Minecraft's client: the GUI, options, font and the world and player it shows.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final Font font = new Font();
    @Nullable
    public Level level;
    @Nullable
    public Player player;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void tick() {
        gui.tick();
    }
}
