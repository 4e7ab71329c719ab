// Stand-in for Minecraft's SimpleParticleType: a particle kind known by name.
package net.minecraft.core.particles;

public record SimpleParticleType(String name) {
}
