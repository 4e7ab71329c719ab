// Stand-in for Minecraft's Registry: answers the id a registered value stands under.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface Registry<T> {
    ResourceLocation getKey(T value);
}
