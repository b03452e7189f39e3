// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

/** A named kind of drawing; it keeps its primitive mode, and draws nothing. */
public abstract class RenderType {
    private final String name;
    private final VertexFormat.Mode mode;

    protected RenderType(String name, VertexFormat.Mode mode) {
        this.name = name;
        this.mode = mode;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    @Override
    public String toString() {
        return name;
    }

    private static RenderType of(String name, VertexFormat.Mode mode) {
        return new RenderType(name, mode) {
        };
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return of("entity_cutout_no_cull[" + texture + "]", VertexFormat.Mode.QUADS);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return of("entity_translucent[" + texture + "]", VertexFormat.Mode.QUADS);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return of("eyes[" + texture + "]", VertexFormat.Mode.QUADS);
    }

    public static RenderType lightning() {
        return of("lightning", VertexFormat.Mode.QUADS);
    }

    public static RenderType lines() {
        return of("lines", VertexFormat.Mode.LINES);
    }
}
