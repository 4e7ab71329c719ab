// Stand-in for Minecraft's Blocks: air and one solid building block.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block(false);
    public static final Block STONE = new Block(true);

    private Blocks() {
    }
}
