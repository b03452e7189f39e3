package com.talvitia.advancedwar.client.mesh;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * A baked mesh: a flat array of vertices with position, UV and normal, plus its vertical extent
 * and largest horizontal radius. Immutable once built; {@link #render} pushes it through the
 * caller's pose.
 */
public final class Mesh {
  /**
   * Offsets 0-2 are position, 3-4 UV and 5-7 normal. Both the constructor and render() read by
   * these offsets.
   */
  static final int STRIDE = 8;   // x y z u v nx ny nz

  private final float[] data;      // STRIDE floats per vertex
  private final int vertexCount;

  public final float minY;
  public final float maxY;
  public final float maxRadius;    // largest xz distance from the origin

  /**
   * Keeps the array as given and reads only the first vertexCount * STRIDE floats.
   */
  Mesh(float[] data, int vertexCount) {
    this.data = data;
    this.vertexCount = vertexCount;
    float lo = Float.MAX_VALUE;
    float hi = -Float.MAX_VALUE;
    float r = 0.0f;
    for (int i = 0; i < vertexCount; i++) {
      int o = i * STRIDE;
      lo = Math.min(lo, data[o + 1]);
      hi = Math.max(hi, data[o + 1]);
      r = Math.max(r, (float) Math.sqrt(data[o] * data[o] + data[o + 2] * data[o + 2]));
    }
    // An empty mesh reports extents of 0 rather than the MAX_VALUE seeds.
    this.minY = vertexCount == 0 ? 0.0f : lo;
    this.maxY = vertexCount == 0 ? 0.0f : hi;
    this.maxRadius = r;
  }

  public boolean isEmpty() {
    return vertexCount == 0;
  }

  /**
   * Emit every vertex through the given pose. {@code argb} is the colour given to each vertex;
   * normals go through the pose's normal matrix and are renormalized.
   */
  public void render(PoseStack.Pose pose, VertexConsumer vc, int light, int overlay, int argb) {
    Matrix4f m = pose.pose();
    Matrix3f n = pose.normal();
    var p = new Vector4f();
    var nv = new Vector3f();
    float[] d = data;
    for (int i = 0, o = 0; i < vertexCount; i++, o += STRIDE) {
      // w = 1 so the pose's translation applies to positions; normals go only through the 3x3
      // normal matrix.
      m.transform(p.set(d[o], d[o + 1], d[o + 2], 1f));
      n.transform(nv.set(d[o + 5], d[o + 6], d[o + 7]));
      // Normals shorter than 1e-6 are passed on as they are, avoiding a division by near zero.
      float len = nv.length();
      if (len > 1.0e-6f) nv.div(len);   // renormalize; the normal matrix may change the length
      vc.addVertex(p.x, p.y, p.z, argb, d[o + 3], d[o + 4], overlay, light, nv.x, nv.y, nv.z);
    }
  }
}
