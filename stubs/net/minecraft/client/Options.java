// Stand-in for Minecraft's client Options: only whether the GUI is hidden (F1).
package net.minecraft.client;

public class Options {
    public boolean hideGui;
}
