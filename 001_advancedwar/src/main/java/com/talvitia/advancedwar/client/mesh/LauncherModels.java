/*
 * Builds one launcher mesh per missile type id, in metres, and keeps it until clear is called. get
 * looks the id up in the cache and, on a miss, build switches on it to a builder for that type;
 * any unmatched id falls through to the NLAW builder. Most builders lathe the shared tube profile,
 * then add boxes and small lathed parts, using offset to move the lathe axis sideways and setting
 * it back to (0, 0) afterwards. length keeps its own copy of each builder's len, so the two
 * switches must change together.
 */
package com.talvitia.advancedwar.client.mesh;

import com.talvitia.advancedwar.missile.MissileType;

import java.util.HashMap;
import java.util.Map;

/**
 * One launcher model per {@link MissileType}, built in metres and cached by type id. Unknown ids
 * get the NLAW model.
 */
public final class LauncherModels {
  private LauncherModels() {
  }

  /**
   * Keyed by the id string, so two MissileType values with the same id share one mesh.
   */
  private static final Map<String, Mesh> CACHE = new HashMap<>();

  public static Mesh get(MissileType type) {
    return CACHE.computeIfAbsent(type.id, k -> build(type.id));
  }

  /** Length in metres of the model for the given type. */
  public static float length(MissileType type) {
    // The default of 1.0 matches nlaw's len, so an unknown id gets a length that agrees with the
    // fallback mesh it is drawn with.
    return switch (type.id) {
      case "javelin" -> 1.2f;
      case "spike" -> 1.25f;
      case "kornet" -> 1.35f;
      case "stinger" -> 1.52f;
      case "igla" -> 1.7f;
      default -> 1.0f;
    };
  }

  public static void clear() {
    CACHE.clear();
  }

  private static Mesh build(String id) {
    return switch (id) {
      case "igla" -> igla();
      case "stinger" -> stinger();
      case "kornet" -> kornet();
      case "javelin" -> javelin();
      case "spike" -> spike();
      default -> nlaw();
    };
  }

  /** Shared launch tube: a closed tube with a wider ring at each end. */
  private static void tube(MeshBuilder b, float len, float r, float ringR, float ringL) {
    // The to steps add up to len: ringL + 0.01 + (len − 2·ringL − 0.02) + 0.01 + ringL, so the
    // at(len, …) points close the far end. For igla (1.7, 0.07) the middle run is 1.7 − 0.14 −
    // 0.02 = 1.54. If len < 2·ringL + 0.02, that step goes negative.
    b.lathe(new Profile()
            .at(0.0f, 0.0f).at(0.0f, r * 0.8f).at(0.0f, ringR).to(ringL, ringR).to(0.01f, r)
            .to(len - ringL * 2 - 0.02f, r).to(0.01f, ringR).to(ringL, ringR).at(len, r * 0.8f)
            .at(len, 0.0f),
            18, MeshBuilder.BODY);
  }

  // ── IGLA, 1.7 m ──
  private static Mesh igla() {
    float len = 1.7f;
    float r = 0.045f;
    var b = new MeshBuilder(len);
    tube(b, len, r, 0.058f, 0.07f);
    // Sight parts.
    b.box(270f, r - 0.01f, r + 0.05f, 0.62f, 0.98f, -0.028f, 0.028f, MeshBuilder.METAL);
    b.box(270f, r + 0.04f, r + 0.22f, 0.66f, 0.74f, -0.022f, 0.022f, MeshBuilder.METAL);
    b.box(270f, r + 0.04f, r + 0.09f, 0.76f, 0.79f, -0.006f, 0.006f, MeshBuilder.BLACK);
    b.box(270f, r - 0.005f, r + 0.05f, 1.06f, 1.10f, -0.012f, 0.012f, MeshBuilder.METAL);
    // A ball beside the tube, then grips.
    sphereAt(b, 0, -r - 0.10f, 1.08f, 0.055f, MeshBuilder.ACCENT);
    b.box(180f, r - 0.005f, r + 0.07f, 1.35f, 1.39f, -0.030f, 0.030f, MeshBuilder.BLACK);
    b.box(180f, r + 0.05f, r + 0.07f, 1.35f, 1.39f, -0.050f, 0.050f, MeshBuilder.BLACK);
    b.box(180f, r - 0.005f, r + 0.05f, 0.50f, 0.52f, -0.012f, 0.012f, MeshBuilder.BLACK);
    // Glass cap on the front end.
    b.lathe(new Profile().at(len - 0.01f, 0.001f).at(len - 0.01f, 0.047f)
            .at(len + 0.005f, 0.047f).at(len + 0.005f, 0.000f), 18, MeshBuilder.GLASS);
    return b.build();
  }

  // ── STINGER, 1.52 m ──
  private static Mesh stinger() {
    float len = 1.52f;
    float r = 0.055f;
    var b = new MeshBuilder(len);
    tube(b, len, r, 0.068f, 0.060f);
    b.box(270f, r - 0.01f, r + 0.06f, 0.52f, 0.95f, -0.035f, 0.035f, MeshBuilder.METAL);   // base
    b.box(270f, r + 0.05f, r + 0.20f, 0.58f, 0.66f, -0.025f, 0.025f, MeshBuilder.METAL);   // roof
    b.offset(0, -r - 0.10f);
    // 0.72 + 0.20 = 0.92, so the final point closes the cylinder at its far end. The offset set
    // just before places it 0.10 beyond the tube on −z.
    b.latheLocal(new Profile().at(0.72f, 0.0f).at(0.72f, 0.03f).to(0.20f, 0.03f)
            .at(0.92f, 0.0f), 10, MeshBuilder.ACCENT);                                   // side cylinder
    // Reset so the parts after it are not moved off the tube axis.
    b.offset(0, 0);
    b.box(180f, r + 0.02f, r + 0.03f, 1.05f, 1.35f, -0.130f, 0.130f, MeshBuilder.BLACK);
    b.box(180f, r - 0.005f, r + 0.02f, 1.18f, 1.22f, -0.010f, 0.010f, MeshBuilder.BLACK);
    b.box(180f, r - 0.005f, r + 0.12f, 1.40f, 1.42f, -0.060f, -0.050f, MeshBuilder.METAL); // frame, one side
    b.box(180f, r - 0.005f, r + 0.12f, 1.40f, 1.42f, 0.050f, 0.060f, MeshBuilder.METAL); // frame, other side
    b.box(180f, r + 0.11f, r + 0.12f, 1.40f, 1.42f, -0.060f, 0.060f, MeshBuilder.METAL); // frame, top
    b.box(180f, r + 0.03f, r + 0.09f, 0.42f, 0.50f, -0.020f, 0.020f, MeshBuilder.BLACK);
    b.lathe(new Profile().at(len - 0.01f, 0.001f).at(len - 0.01f, 0.057f)
            .at(len + 0.004f, 0.057f).at(len + 0.004f, 0.000f), 18, MeshBuilder.GLASS);
    return b.build();
  }

  // ── KORNET, 1.35 m ──
  private static Mesh kornet() {
    float len = 1.35f;
    float r = 0.09f;
    var b = new MeshBuilder(len);
    tube(b, len, r, 0.100f, 0.080f);
    b.box(180f, r - 0.010f, r + 0.18f, 0.55f, 0.95f, -0.080f, 0.080f, MeshBuilder.METAL);
    // Side scope with a glass face.
    b.offset(-r - 0.100f, 0f);
    // The scope body runs from 0.950 for 0.140, ending at 1.090. The glass disc is lathed from
    // 1.085 to 1.090, on the same offset, so it caps that end.
    b.latheLocal(new Profile().at(0.950f, 0f).at(0.950f, 0.050f).to(0.140f, 0.050f).at(1.090f, 0f), 12, MeshBuilder.BLACK);
    b.offset(-r - 0.100f, 0f);
    b.latheLocal(new Profile().at(1.085f, 0f).at(1.085f, 0.040f).at(1.090f, 0f), 12, MeshBuilder.GLASS);
    b.offset(0, 0);
    b.box(180f, r + 0.050f, r + 0.12f, 0.42f, 0.55f, -0.030f, 0.030f, MeshBuilder.BLACK);
    b.box(90f, r - 0.010f, r + 0.06f, 0.35f, 0.38f, -0.030f, 0.030f, MeshBuilder.METAL);
    b.box(90f, r + 0.050f, r + 0.070f, 0.35f, 0.70f, -0.030f, 0.030f, MeshBuilder.METAL);
    b.box(270f, r - 0.010f, r + 0.20f, 0.90f, 0.94f, -0.020f, 0.020f, MeshBuilder.METAL);
    return b.build();
  }

  // ── JAVELIN, 1.2 m ──
  private static Mesh javelin() {
    float len = 1.2f;
    float r = 0.075f;
    var b = new MeshBuilder(len);
    tube(b, len, r, 0.095f, 0.120f);
    b.box(180f, r - 0.010f, r + 0.22f, 0.35f, 0.72f, -0.110f, 0.110f, MeshBuilder.METAL);
    b.offset(-r - 0.12f, 0.040f);                                                           // sight unit, offset to the side
    // The sight ends at 0.720 + 0.080 = 0.800, where the glass disc (0.800 to 0.803) is placed.
    // The second barrel sits 0.10 lower in z (0.040 to −0.060), on the same side.
    b.latheLocal(new Profile().at(0.720f, 0f).at(0.720f, 0.050f).to(0.080f, 0.055f).at(0.800f, 0f), 12, MeshBuilder.BLACK);
    b.offset(-r - 0.12f, 0.040f);
    b.latheLocal(new Profile().at(0.800f, 0f).at(0.800f, 0.045f).at(0.803f, 0f), 12, MeshBuilder.GLASS);
    b.offset(-r - 0.12f, -0.060f);                                                          // second barrel
    b.latheLocal(new Profile().at(0.720f, 0f).at(0.720f, 0.030f).to(0.060f, 0.030f).at(0.780f, 0f), 10, MeshBuilder.BLACK);
    b.offset(0, 0);
    b.box(180f, r + 0.100f, r + 0.20f, 0.26f, 0.35f, -0.050f, 0.050f, MeshBuilder.BLACK);
    b.box(270f, r + 0.020f, r + 0.16f, 0.40f, 0.46f, -0.020f, 0.020f, MeshBuilder.FIN);
    b.box(90f, r - 0.010f, r + 0.04f, 0.30f, 0.90f, -0.015f, 0.015f, MeshBuilder.FIN);
    return b.build();
  }

  // ── SPIKE, 1.25 m ──
  private static Mesh spike() {
    float len = 1.25f;
    float r = 0.09f;
    var b = new MeshBuilder(len);
    tube(b, len, r, 0.100f, 0.100f);
    b.box(90f, r - 0.010f, r + 0.18f, 0.40f, 0.80f, -0.100f, 0.100f, MeshBuilder.METAL);
    // Raised scope with a glass face.
    b.offset(0, r + 0.100f);
    // The scope is raised 0.10 above the tube radius. It ends at 0.800 + 0.050 = 0.850, which is
    // where its glass disc begins.
    b.latheLocal(new Profile().at(0.800f, 0f).at(0.800f, 0.050f).to(0.050f, 0.050f).at(0.850f, 0f), 12, MeshBuilder.BLACK);
    b.offset(0, r + 0.100f);
    b.latheLocal(new Profile().at(0.850f, 0f).at(0.850f, 0.042f).at(0.853f, 0f), 12, MeshBuilder.GLASS);
    b.offset(0, 0);
    b.box(90f, r + 0.060f, r + 0.140f, 0.30f, 0.40f, -0.040f, 0.040f, MeshBuilder.BLACK);
    b.box(270f, r - 0.010f, r + 0.18f, 0.55f, 0.61f, -0.025f, 0.025f, MeshBuilder.METAL);
    return b.build();
  }

  // ── NLAW, 1 m (also the fallback model) ──
  private static Mesh nlaw() {
    float len = 1.0f;
    float r = 0.075f;
    var b = new MeshBuilder(len);
    // Tube with wider end sections.
    b.lathe(new Profile().at(0.000f, 0.000f).at(0.000f, 0.085f).at(0.000f, 0.100f)
            .to(0.140f, 0.100f).to(0.020f, r).to(len - 0.320f, r)
            .to(0.020f, 0.100f).to(0.140f, 0.100f).at(len, 0.085f)
            .at(len, 0.000f), 18, MeshBuilder.BODY);
    b.box(180f, r - 0.010f, r + 0.090f, 0.550f, 0.700f, -0.035f, 0.035f, MeshBuilder.METAL);
    b.box(180f, r + 0.070f, r + 0.100f, 0.300f, 0.360f, -0.030f, 0.030f, MeshBuilder.BLACK);
    b.box(270f, r - 0.010f, r + 0.140f, 0.620f, 0.670f, -0.022f, 0.022f, MeshBuilder.METAL);
    b.box(270f, r - 0.010f, r + 0.150f, 0.360f, 0.420f, -0.026f, 0.026f, MeshBuilder.METAL);
    b.box(90f, r - 0.010f, r + 0.030f, 0.200f, 0.800f, -0.020f, 0.020f, MeshBuilder.FIN);
    return b.build();
  }

  /** A sphere of radius r centred at y along the axis, shifted sideways by (x, z). */
  private static void sphereAt(MeshBuilder b, float x, float z, float y, float r, MeshBuilder.Region part) {
    var sphere = new Profile();
    int rings = 8;
    // The angles run from −π/2 to π/2 in 8 steps. Each point sits at axial y + sin·r with radius
    // cos·r, so the poles close at y ± r. The igla ball (y 1.08, r 0.055) spans 1.025 to 1.135.
    for (int i = 0; i <= rings; i++) {
      double a = -Math.PI / 2 + Math.PI * i / rings;
      sphere.at(y + (float) Math.sin(a) * r, (float) Math.cos(a) * r);
    }
    b.offset(x, z);
    b.latheLocal(sphere, 12, part);
    // Restores the centred axis, so callers continue lathing and boxing without a leftover offset.
    b.offset(0, 0);
  }
}
