package com.talvitia.advancedwar.client.mesh;

import java.util.HashMap;
import java.util.Map;

/**
 * The non-launcher models: the ball, the flame, the re-entry vehicle, bomblets, debris, a payload
 * element and the gantry. Most of them are a 2-D Profile swept around the axis.
 */
public final class FxMeshes {
  private FxMeshes() {
  }

  // Built lazily on first use and cached; clear() drops them all so they are rebuilt.
  private static Mesh SPHERE;
  private static Mesh FLAME;
  private static Mesh REENTRY_VEHICLE;
  private static Mesh BOMBLET;
  private static Mesh DEBRIS;
  private static Mesh ELEMENT;
  private static final Map<Integer, Mesh> GANTRIES = new HashMap<>();

  /**
   * Drops every cached mesh; the next call to each getter rebuilds it.
   */
  public static void clear() {
    ELEMENT = null;
    DEBRIS = null;
    BOMBLET = null;
    REENTRY_VEHICLE = null;
    FLAME = null;
    SPHERE = null;
    GANTRIES.clear();
  }

  /** A unit sphere. */
  public static Mesh sphere() {
    if (SPHERE == null) {
      // A half-circle silhouette swept around the axis.
      var profile = new Profile();
      int rings = 12;
      for (int i = 0; i <= rings; i++) {
        // Angle runs from -pi/2 to pi/2, so the axis position sin(a) goes from -1 to 1. The radius
        // cos(a) is 0 at both poles and 1 at the middle; 12 rings give 13 points.
        double a = -Math.PI / 2 + Math.PI * i / rings;
        profile.at((float) Math.sin(a), (float) Math.cos(a));
      }
      SPHERE = new MeshBuilder(1f).latheLocal(profile, 20, MeshBuilder.FULL).build();
    }
    return SPHERE;
  }

  /** A flame: an outer plume around a shorter inner core. */
  public static Mesh flame() {
    if (FLAME == null) {
      // Outer plume, widest near its front and thinning to a point at the back.
      Profile outer = new Profile()
          .at(-1.0f, 0.00f)
          .at(-0.70f, 0.45f)
          .at(-0.35f, 0.85f)
          .at(-0.10f, 1.05f)
          .at(0.00f, 0.95f);

      // Inner core, shorter and tighter.
      Profile core = new Profile()
          .at(-0.55f, 0.00f)
          .at(-0.30f, 0.35f)
          .at(-0.10f, 0.55f)
          .at(0.00f, 0.50f);

      FLAME = new MeshBuilder(1f)
          .latheLocal(outer, 14, new MeshBuilder.Region(0f, 0f, 0.5f, 1f))
          .latheLocal(core, 12, new MeshBuilder.Region(0.5f, 0f, 1f, 1f))
          .build();
    }
    return FLAME;
  }

  /** The re-entry vehicle (1.9 m): a dark base, a tapering body and a dark domed piece. */
  public static Mesh rv() {
    if (REENTRY_VEHICLE == null) {
      float length = 1.9f;
      Profile ogive = new Profile()
              .at(0.00f, 0.00f)
              .at(0.00f, 0.28f)
              .dome(0.25f, 3);
      MeshBuilder body = new MeshBuilder(length);
      body.latheLocal(new Profile()
                      .at(0.00f, 0.00f)
                      .at(0.00f, 0.30f)
                      .at(0.05f, 0.30f),
              16, MeshBuilder.BLACK);
      body.lathe(new Profile()
                      .at(0.05f, 0.30f)
                      .to(1.55f, 0.07f)
                      .to(0.30f, 0.00f),
              18, MeshBuilder.BODY);
      body.latheLocal(ogive, 10, MeshBuilder.BLACK);

      REENTRY_VEHICLE = body.build();
    }
    return REENTRY_VEHICLE;
  }

  /** A payload element (1 m): a case with a domed top. */
  public static Mesh element() {
    if (ELEMENT == null) {
      var b = new MeshBuilder(1f);
      b.latheLocal(new Profile()
              .at(0f, 0f).at(0f, 0.16f).to(0.7f, 0.2f).dome(0.9f, 4), 12, MeshBuilder.FULL);
      ELEMENT = b.build();
    }
    return ELEMENT;
  }

  /** A 0.3 m bomblet with four fins. */
  public static Mesh bomblet() {
    if (BOMBLET == null) {
      var b = new MeshBuilder(0.3f);
      // Rounded body.
      b.lathe(new Profile()
              .at(0f, 0f).at(0f, 0.05f).to(0.2f, 0.05f).dome(0.8f, 3), 8, MeshBuilder.BODY);
      // Fins.
      b.fins(4, 0f, 0.05f, 0f, 0.06f, 0.05f, 0.06f, 0f, 0.004f, MeshBuilder.FIN);
      BOMBLET = b.build();
    }
    return BOMBLET;
  }

  /** A scrap of debris (~1 m across) made of a few boxes at different angles. */
  public static Mesh debris() {
    if (DEBRIS == null) {
      var b = new MeshBuilder(1f);
      b.box(0f, -0.35f, 0.35f, -0.5f, 0.5f, -0.25f, 0.20f, MeshBuilder.BODY);    // main piece
      b.box(30f, 0.20f, 0.70f, -0.30f, 0.20f, -0.05f, 0.05f, MeshBuilder.FIN);   // a fin
      b.box(200f, 0.10f, 0.50f, 0.00f, 0.60f, -0.08f, 0.02f, MeshBuilder.METAL); // a plate
      DEBRIS = b.build();
    }
    return DEBRIS;
  }

  // ---------------- gantry ----------------

  /**
   * A lattice gantry standing beside a missile of the given radius, with arms reaching to it and a
   * roof plate. Cached per rounded height and radius.
   */
  public static Mesh gantry(float heightMeters, float missileRadius) {
    // Round height to 0.1 and radius to 0.01 to form the cache key.
    int hDecim = Math.round(heightMeters * 10f);
    int rDecim = Math.round(missileRadius * 100f);
    // Key packs both values: height in tenths times 1000 plus radius in hundredths. For example,
    // 12.34 m and 0.456 m give 123 * 1000 + 46 = 123046. A radius of 10 m or more reaches 1000 and
    // overlaps the height part. The mesh is built from the first caller's unrounded values and
    // reused for every later call that rounds the same.
    return GANTRIES.computeIfAbsent(hDecim * 1000 + rDecim,
            k -> buildGantry(heightMeters, missileRadius));
  }

  private static Mesh buildGantry(float heightMeters, float missileRadius) {
    var b = new MeshBuilder(heightMeters);
    float launcherHalf = missileRadius + 0.9f;            // inner x of the tower
    // Width is 0.09 per metre of height, held between 0.9 and 2.2. Towers under 10 m all get 0.9,
    // those over about 24.4 m get 2.2, and 15 m gives 1.35.
    float rampWidth = Math.max(0.9f, Math.min(2.2f, heightMeters * 0.09f));   // tower width scales with height
    float trackInset = launcherHalf + rampWidth;          // outer x of the tower
    // Posts and beams are 8% of the tower width, never under 0.08; a width of 1.35 gives 0.108.
    float railThickness = Math.max(0.08f, rampWidth * 0.08f);

    // Four corner posts rising the whole height.
    for (float x : new float[]{launcherHalf, trackInset - railThickness}) {
      for (float z : new float[]{-rampWidth / 2, rampWidth / 2 - railThickness}) {
        b.aabb(x, 0f, z, x + railThickness, heightMeters, z + railThickness, MeshBuilder.METAL);
      }
    }
    // A ring of cross beams every rampWidth of height.
    float rung = rampWidth;
    float rib = railThickness;
    // rung is at least 0.9, so the loop always ends. The last ring starts below the top, and a
    // height of zero or less gets no rings.
    for (float y = 0f; y < heightMeters; y += rung) {
      b.aabb(launcherHalf, y, -rampWidth / 2, trackInset, y + rib, -rampWidth / 2 + rib, MeshBuilder.ACCENT);
      b.aabb(launcherHalf, y, rampWidth / 2 - rib, trackInset, y + rib, rampWidth / 2, MeshBuilder.ACCENT);
      b.aabb(launcherHalf, y, -rampWidth / 2, launcherHalf + rib, y + rib, rampWidth / 2, MeshBuilder.ACCENT);
      b.aabb(trackInset - rib, y, -rampWidth / 2, trackInset, y + rib, rampWidth / 2, MeshBuilder.ACCENT);
    }
    // Arms reaching to the missile at 40% and 80% height, each with a dark pad, then a roof plate.
    for (float fraction : new float[]{0.4f, 0.8f}) {
      float y = heightMeters * fraction;
      // Each arm runs from 0.05 outside the missile surface to the tower's inner face at
      // launcherHalf. The pad stands 0.42 tall at its missile end.
      b.aabb(missileRadius + 0.05f, y, -0.25f, launcherHalf, y + 0.18f, 0.25f, MeshBuilder.METAL);
      b.aabb(missileRadius + 0.05f, y + 0.18f, -0.25f, missileRadius + 0.12f, y + 0.6f, 0.25f,
              MeshBuilder.BLACK);
    }
    // Roof sits on top of the posts, 0.15 thick, and overhangs the tower by 0.1 on every side.
    b.aabb(launcherHalf - 0.1f, heightMeters, -rampWidth / 2 - 0.1f, trackInset + 0.1f,
            heightMeters + 0.15f, rampWidth / 2 + 0.1f, MeshBuilder.METAL);
    return b.build();
  }
}
