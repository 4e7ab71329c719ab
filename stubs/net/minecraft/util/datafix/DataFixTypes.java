// Stand-in for Minecraft's DataFixTypes: which data fixer a saved file passes through.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL
}
