// Stand-in for Minecraft's block state Property: a named state value such as facing or powering.
package net.minecraft.world.level.block.state.properties;

public record Property<T extends Comparable<T>>(String name) {
}
