package com.talvitia.advancedwar.defense.client;

import com.talvitia.advancedwar.client.mesh.Mesh;
import com.talvitia.advancedwar.client.mesh.MeshBuilder;
import com.talvitia.advancedwar.client.mesh.Profile;
import com.talvitia.advancedwar.defense.door.DoorKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/**
 * Procedural door meshes: one frame mesh plus the moving parts for each
 * {@link DoorKind}, built once per kind and cached. All sizes come from the
 * kind (width, height), so kinds sharing an animation share the mesh factories.
 *
 * Meshes are immutable after construction; the per-door progress t is applied
 * as pose transforms at draw time, never baked into the mesh. Texture regions
 * are named areas of the door atlas, inset slightly so edges don't bleed.
 */
public final class DoorModels {
	private DoorModels() {}

	/** Mesh bundle for one kind; unused parts stay null per animation type. */
	static final class Model {
		Mesh frame, ring, leafA, leafB, bolts, jacks;
	}

	/**
	 * Meshes are built lazily on the first render of a kind and kept until clear(). EnumMap is not
	 * synchronized, so get and clear must run on the same thread.
	 */
	private static final Map<DoorKind, Model> CACHE = new EnumMap<>(DoorKind.class);

	/**
	 * Drops every cached mesh. The next render of each kind rebuilds it from the current DoorKind
	 * sizes.
	 */
	public static void clear() { CACHE.clear(); }

	private static Model get(DoorKind k) {
		return CACHE.computeIfAbsent(k, DoorModels::build);
	}

	private static Model build(DoorKind k) {
		Model m = new Model();
		// Parts not set for an animation stay null. render dereferences exactly the parts set here
		// for the same anim, so the two switches must stay in step.
		switch (k.anim) {
			case SLIDE -> {
				m.frame = doorFrame(k.width, k.height);
				m.leafA = slab(-k.width / 2f, k.width / 2f, k.height, true, false);
			}
			case SPLIT -> {
				m.frame = doorFrame(k.width, k.height);
				m.leafA = slab(-k.width / 2f, 0f, k.height, false, true); // left leaf
				m.leafB = slab(0f, k.width / 2f, k.height, true, false);  // right leaf
			}
			case VAULT -> {
				float r = vaultRadius(k);
				// The opening radius r+0.05 equals the ring's inner radius, so the ring meets the
				// cut edge. For example, width 4 gives r=1.8 and an opening of 1.85.
				m.frame = vaultCorners(k.width, k.height, r + 0.05f);
				// Ring around the round opening, from just outside the disc out to r+0.4.
				m.ring  = tube(new MeshBuilder(1f), 0.5f, 0.74f, r + 0.05f, r + 0.4f, 48, VAULT).build();
				m.leafA = vaultDisc(r);
				m.bolts = vaultBolts(r);
			}
			case HINGE -> {
				m.frame = hatchCollar(k.width, k.height);
				m.leafA = hatchLeaf(k.width / 2f, k.height, true);
				m.leafB = hatchLeaf(k.width / 2f, k.height, false);
			}
			case LID -> {
				m.frame = siloRails(k.width, k.height);
				m.leafA = siloLid(k.width, k.height);
				m.jacks = siloJacks(k.width, k.height);
			}
		}
		return m;
	}

	/** Vault disc radius: from {@link DoorKind} so parts and animation can't drift apart. */
	private static float vaultRadius(DoorKind k) { return k.width / 2f - 0.2f; }

	// --- atlas regions, inset by a small margin against texture bleeding ---
	private static MeshBuilder.Region inset(float u0, float v0, float u1, float v1) {
		// Each region shrinks by 1/128 on every side. STEEL becomes u,v 0.0078..0.4922.
		float e = 1f / 128f;
		return new MeshBuilder.Region(u0 + e, v0 + e, u1 - e, v1 - e);
	}
	static final MeshBuilder.Region STEEL    = inset(0.00f, 0.00f, 0.50f, 0.50f);
	static final MeshBuilder.Region HAZARD   = inset(0.50f, 0.00f, 1.00f, 0.125f);
	static final MeshBuilder.Region DARK     = inset(0.50f, 0.125f, 0.75f, 0.25f);
	static final MeshBuilder.Region RUBBER   = inset(0.75f, 0.125f, 1.00f, 0.25f);
	static final MeshBuilder.Region CONCRETE = inset(0.50f, 0.25f, 1.00f, 0.50f);
	static final MeshBuilder.Region GREEN    = inset(0.00f, 0.50f, 0.50f, 1.00f);
	static final MeshBuilder.Region VAULT    = inset(0.50f, 0.50f, 1.00f, 1.00f);

	// --- frames ---------------------------------------------------------------

	/** Dark jambs and a hazard-striped lintel, on both faces of the opening. */
	private static Mesh doorFrame(int w, int h) {
		MeshBuilder b = new MeshBuilder(1f);
		float x0 = -w / 2f, x1 = w / 2f, t = 0.28f;
		for (float z : new float[]{ 0.5f, -0.5f }) {
			// Frame pieces stand 0.07 proud outside each face: z 0.5..0.57 in front and
			// -0.57..-0.5 behind. They never overlap the slab, which spans ±0.34.
			float za = z > 0 ? z : z - 0.07f, zb = z > 0 ? z + 0.07f : z;
			b.aabb(x0 - t, h, za, x1 + t, h + t, zb, HAZARD); // lintel cap
			b.aabb(x0 - t, 0, za, x0, h, zb, DARK);           // left jamb
			b.aabb(x1, 0, za, x1 + t, h, zb, DARK);           // right jamb
		}
		return b.build();
	}

	// --- slabs (slide / split leaves) ------------------------------------------

	/** Steel slab ribbed on both faces; the chosen edges get a hazard stripe and
	 *  a rubber seal, and a handle sits on the +Z face. */
	private static Mesh slab(float x0, float x1, float h, boolean edgeLeft, boolean edgeRight) {
		MeshBuilder b = new MeshBuilder(1f);
		float d = 0.34f;
		b.aabb(x0, 0.02f, -d, x1, h - 0.02f, d, STEEL);
		// For h=3 this gives 3 ribs centred at y=0.5, 1.5 and 2.5. For h=1 it still gives 2 ribs,
		// at 0.25 and 0.75.
		int ribs = Math.max(2, Math.round(h)); // about one rib per metre, at least two
		for (int i = 0; i < ribs; i++) {
			float y = (i + 0.5f) * h / ribs;
			b.aabb(x0 + 0.15f, y - 0.09f, d, x1 - 0.15f, y + 0.09f, d + 0.07f, DARK);
			b.aabb(x0 + 0.15f, y - 0.09f, -d - 0.07f, x1 - 0.15f, y + 0.09f, -d, DARK);
		}
		if (edgeLeft) {
			b.aabb(x0, 0.02f, d, x0 + 0.22f, h - 0.02f, d + 0.04f, HAZARD);
			b.aabb(x0 - 0.04f, 0.02f, -d + 0.05f, x0, h - 0.02f, d - 0.05f, RUBBER);
		}
		if (edgeRight) {
			b.aabb(x1 - 0.22f, 0.02f, d, x1, h - 0.02f, d + 0.04f, HAZARD);
			b.aabb(x1, 0.02f, -d + 0.05f, x1 + 0.04f, h - 0.02f, d - 0.05f, RUBBER);
		}
		// cross-shaped handle on the +Z face
		float hx = edgeLeft ? x0 + 0.6f : x1 - 0.6f, hy = h * 0.45f;
		b.aabb(hx - 0.05f, hy - 0.30f, d + 0.04f, hx + 0.05f, hy + 0.30f, d + 0.13f, DARK);
		b.aabb(hx - 0.30f, hy - 0.05f, d + 0.04f, hx + 0.30f, hy + 0.05f, d + 0.13f, DARK);
		return b.build();
	}

	// --- vault ----------------------------------------------------------------

	/** Hollow ring between rIn and rOut from y0 to y1: outer wall, inner wall and
	 *  both end faces, each lathed separately. */
	private static MeshBuilder tube(MeshBuilder b, float y0, float y1, float rIn,
			float rOut, int seg, MeshBuilder.Region region) {
		b.latheLocal(new Profile().at(y0, rOut).at(y1, rOut), seg, region);
		b.latheLocal(new Profile().at(y1, rIn).at(y0, rIn), seg, region);
		b.latheLocal(new Profile().at(y1, rOut).at(y1, rIn), seg, region);
		b.latheLocal(new Profile().at(y0, rIn).at(y0, rOut), seg, region);
		return b;
	}

	/** Door face with a circular opening of radius r, built from thin
	 *  horizontal strips to the left and right of the circle. */
	private static Mesh vaultCorners(int w, int h, float r) {
		MeshBuilder b = new MeshBuilder(1f);
		float x0 = -w / 2f, x1 = w / 2f, cy = h / 2f;
		int n = 60;
		// Stepped approximation of the circle. With h=4, each of the 60 strips is 1/15 m tall.
		for (int i = 0; i < n; i++) {
			float ya = h * i / (float)n, yb = h * (i + 1) / (float)n;
			float ym = Math.abs((ya + yb) / 2f - cy);
			// Half-chord of the circle at the strip's mid-height. Outside the circle, half=0 and
			// the two runs meet at x=0 into a full-width strip. For r=1.85 and ym=1, half≈1.556.
			float half = ym < r ? (float)Math.sqrt(r * r - ym * ym) : 0f;
			b.aabb(x0, ya, -0.5f, -half, yb, 0.5f, DARK); // left run
			b.aabb(half, ya, -0.5f, x1, yb, 0.5f, DARK);  // right run
		}
		return b.build();
	}

	/** The vault disc: a stepped lathe profile with three spokes and a hub ring. */
	private static Mesh vaultDisc(float r) {
		// Points are (axial position, radius). The profile starts and ends at radius 0, so the
		// lathe closes at both ends.
		Profile p = new Profile()
			.at(-0.45f, 0f)
			.at(-0.45f, r)
			.at(0.35f, r)
			.at(0.35f, r * 0.84f)
			.at(0.46f, r * 0.82f)
			.at(0.46f, r * 0.44f)
			.at(0.55f, r * 0.42f)
			.at(0.55f, r * 0.17f)
			.at(0.64f, r * 0.15f)
			.at(0.64f, 0f);
		MeshBuilder b = new MeshBuilder(1f).latheLocal(p, 48, VAULT);
		// three spokes, 120 degrees apart
		for (int i = 0; i < 3; i++) {
			b.box(i * 120f, 0.10f, r * 0.58f, 0.64f, 0.74f, -0.06f, 0.06f, DARK);
		}
		// The hub ring starts at 0.64, exactly on the disc's top step.
		tube(b, 0.64f, 0.76f, r * 0.55f, r * 0.63f, 32, DARK); // hub ring
		return b.build();
	}

	/** Twelve locking bolts evenly spaced around the rim; {@link #render} pulls
	 *  them in as the door unlocks. */
	private static Mesh vaultBolts(float r) {
		MeshBuilder b = new MeshBuilder(1f);
		for (int i = 0; i < 12; i++) {
			// Twelve bolts, 30 degrees apart, reaching 0.30 beyond the rim radius r.
			b.box(i * 30f, r - 0.05f, r + 0.30f, -0.20f, 0.20f, -0.10f, 0.10f, STEEL);
		}
		return b.build();
	}

	// --- hatch ----------------------------------------------------------------

	/** Concrete collar around the hatch opening, with two pairs of hinge blocks
	 *  on the west and east sides. */
	private static Mesh hatchCollar(int w, int h) {
		MeshBuilder b = new MeshBuilder(1f);
		float x0 = -w / 2f, x1 = w / 2f, z0 = -h / 2f, z1 = h / 2f;
		float t = 0.45f, y0 = 0.98f, y1 = 1.12f;
		b.aabb(x0 - t, y0, z0 - t, x1 + t, y1, z0, CONCRETE); // front
		b.aabb(x0 - t, y0, z1, x1 + t, y1, z1 + t, CONCRETE); // back
		b.aabb(x0 - t, y0, z0, x0, y1, z1, CONCRETE);         // west
		b.aabb(x1, y0, z0, x1 + t, y1, z1, CONCRETE);         // east
		// Hinge blocks span z0+0.4..z0+0.6 and z1-0.6..z1-0.4, so the two pairs are symmetric
		// about z=0.
		for (float z : new float[]{ z0 + 0.4f, z1 - 0.6f }) {
			b.aabb(x0 - 0.20f, 0.95f, z, x0 + 0.05f, 1.25f, z + 0.20f, DARK);
			b.aabb(x1 - 0.05f, 0.95f, z, x1 + 0.20f, 1.25f, z + 0.20f, DARK);
		}
		return b.build();
	}

	/** One hatch leaf: a green slab reaching from x=0 to its outer edge, three
	 *  ribs on top and a hazard strip along the outer edge. */
	private static Mesh hatchLeaf(float w, int h, boolean left) {
		MeshBuilder b = new MeshBuilder(1f);
		// Local x=0 is the hinge line: render pivots each leaf there. The far edge at s*w lands at
		// the centre of the opening when closed.
		float s = left ? 1f : -1f; // direction from x=0 to the outer edge
		float lo = Math.min(0, s * w), hi = Math.max(0, s * w);
		// The top face sits at y=1.00, the height of the pivot used in render.
		b.aabb(lo, 0.50f, -h / 2f + 0.02f, hi, 1.00f, h / 2f - 0.02f, GREEN);
		// three ribs across the top face, then the hazard strip
		for (int i = 0; i < 3; i++) {
			float z = -h / 2f + (i + 0.5f) * h / 3f;
			b.aabb(lo + 0.10f, 1.00f, z - 0.08f, hi - 0.10f, 1.08f, z + 0.08f, DARK);
		}
		float edge = s * w;
		// min/max order the 0.20-wide strip's bounds for either sign of s.
		b.aabb(Math.min(edge, edge - s * 0.20f), 1.00f, -h / 2f + 0.02f,
			Math.max(edge, edge - s * 0.20f), 1.03f, h / 2f - 0.02f, HAZARD);
		return b.build();
	}

	// --- silo rail -------------------------------------------------------------

	/** Two rails 0.3 m outside the opening's north and south edges, long enough
	 *  to carry the lid to its open position, plus a concrete seat around the
	 *  opening. */
	private static Mesh siloRails(int w, int h) {
		MeshBuilder b = new MeshBuilder(1f);
		// The lid slides w+0.4, so its runner shoes end near w/2+w-0.18. The rails extend to
		// w/2+w+0.6 to carry them. For w=3, the rails run from -1.8 to 5.1.
		float x0 = -w / 2f - 0.30f, x1 = w / 2f + w + 0.6f; // rails cover the open position too
		// Rail centres at ±(h/2+0.30) must match zr in siloLid, where the runner shoes sit.
		for (float z : new float[]{ -h / 2f - 0.30f, h / 2f + 0.30f }) {
			b.aabb(x0, 1.00f, z - 0.10f, x1, 1.10f, z + 0.10f, DARK);
			// For w=3, sleepers stand at x=-1.4, -0.4 … 4.6. The last one may overhang x1 by up to
			// 0.08.
			for (float x = x0 + 0.4f; x < x1; x += 1f) { // sleepers every metre
				b.aabb(x - 0.08f, 1.00f, z - 0.28f, x + 0.08f, 1.04f, z + 0.28f, CONCRETE);
			}
		}
		float t = 0.2f;
		float xa = -w / 2f, xb = w / 2f, za = -h / 2f, zb = h / 2f;
		b.aabb(xa - t, 0.98f, za - t, xb + t, 1.05f, za, CONCRETE);      // seat north
		b.aabb(xa - t, 0.98f, zb, xb + t, 1.05f, zb + t, CONCRETE);      // seat south
		b.aabb(xa - t, 0.98f, za, xa, 1.05f, zb, CONCRETE);              // seat west
		b.aabb(xb, 0.98f, za, xb + t, 1.05f, zb, CONCRETE);              // seat east
		return b.build();
	}

	/** The lid: a concrete slab with a steel rim, a green top and dome, four
	 *  grip bars, and runners reaching out to both rails. */
	private static Mesh siloLid(int w, int h) {
		MeshBuilder b = new MeshBuilder(1f);
		// inset slightly from the opening
		float x0 = -w / 2f + 0.02f, x1 = w / 2f - 0.02f, z0 = -h / 2f + 0.02f, z1 = h / 2f - 0.02f;
		b.aabb(x0, 0.02f, z0, x1, 0.90f, z1, CONCRETE);
		b.aabb(x0 - 0.06f, 0f, z0 - 0.06f, x1 + 0.06f, 0.24f, z1 + 0.06f, STEEL); // steel rim
		b.aabb(x0, 0.90f, z0, x1, 1.00f, z1, GREEN);                        // green top
		b.latheLocal(new Profile()
			.at(1.00f, w * 0.32f).at(1.12f, w * 0.30f).at(1.22f, w * 0.22f)
			.at(1.28f, w * 0.10f).at(1.30f, 0f), 32, GREEN);                // dome
		// grip bars near the four corners
		for (float x : new float[]{ x0 + 0.5f, x1 - 0.5f })
			for (float z : new float[]{ z0 + 0.5f, z1 - 0.5f})
				b.aabb(x - 0.12f, 1.00f, z - 0.05f, x + 0.12f, 1.20f, z + 0.05f, DARK);
		// runners: an arm out to each rail ending in a shoe on the rail
		for (float x : new float[]{ x0 + 0.6f, x1 - 0.6f })
			for (float s : new float[]{ -1f, 1f }) {
				float zr = s * (h / 2f + 0.3f);
				b.aabb(x - 0.12f, 0f, Math.min(s * (h / 2f - 0.1f), zr),
					x + 0.12f, 0.16f, Math.max(s * (h / 2f - 0.1f), zr), DARK);
				// Shoes span y -0.06..0.18. After the full 1.06 lift that becomes 1.00..1.24,
				// enclosing the rail at 1.00..1.10.
				b.aabb(x - 0.24f, -0.06f, zr - 0.09f, x + 0.24f, 0.18f, zr + 0.09f, DARK);
			}
		return b.build();
	}

	/** Four lifting jacks near the corners of the opening, one metre tall;
	 *  {@link #render} scales them to the current lift. */
	private static Mesh siloJacks(int w, int h) {
		MeshBuilder b = new MeshBuilder(1f);
		for (float x : new float[]{ -w / 2f + 0.45f, w / 2f - 0.45f })
			for (float z : new float[]{ -h / 2f + 0.45f, h / 2f - 0.45f })
				b.offset(x, z).cylinder(0f, 1f, 0.12f, 10, STEEL, false);
		return b.build();
	}

	// --- animation -------------------------------------------------------------

	/** Smoothstep of t clamped to [0, 1]: eases in and out of each motion. */
	private static float ease(float t) {
		t = Mth.clamp(t, 0f, 1f);
		// 3t²-2t³ has zero slope at both ends. For example, 0.25 maps to 0.15625 and 0.5 maps to
		// 0.5.
		return t * t * (3f - 2f * t);
	}

	/** Eased progress of t within the sub-range [a, b]. */
	private static float phase(float t, float a, float b) {
		// Requires b>a, since a==b divides by zero. For example, phase(0.575, 0.15, 1) eases 0.5
		// and gives 0.5.
		return ease((t - a) / (b - a));
	}

	/** Render the door's frame + moving parts at progress {@code t} (0 =
	 *  sealed, 1 = open), transforming from the mesh's local metre space. */
	public static void render(DoorKind k, float t, PoseStack pose, VertexConsumer vc, int light) {
		Model m = get(k);
		int ov = net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY;
		if (m.frame != null) m.frame.render(pose.last(), vc, light, ov, 0xFFFFFFFF);
		switch (k.anim) {
			case SLIDE -> {
				float unlock = phase(t, 0f, 0.15f);          // leaf steps back first
				// The slide of width+0.05 moves the leaf's left edge 0.05 past the opening's right
				// edge.
				float slide  = phase(t, 0.15f, 1f) * (k.width + 0.05f);
				pose.pushPose();
				pose.translate(slide, 0f, -0.06f * unlock);
				m.leafA.render(pose.last(), vc, light, ov, 0xFFFFFFFF);
				pose.popPose();
			}
			case SPLIT -> {
				float unlock = phase(t, 0f, 0.10f);
				// unlock stays at 1 after its phase, so each leaf ends up width/2+0.08 out. Its
				// inner edge then clears the jamb by 0.08.
				float slide  = phase(t, 0.10f, 1f) * (k.width / 2f + 0.05f) + 0.03f * unlock;
				pose.pushPose();
				pose.translate(-slide, 0f, 0f);
				m.leafA.render(pose.last(), vc, light, ov, 0xFFFFFFFF);
				pose.popPose();
				pose.pushPose();
				pose.translate(slide, 0f, 0f);
				m.leafB.render(pose.last(), vc, light, ov, 0xFFFFFFFF);
				pose.popPose();
			}
			case VAULT -> {
				float r = vaultRadius(k);
				// ring around the opening, lathe axis turned to face along Z
				pose.pushPose();
				pose.translate(0f, k.height / 2f, 0f);
				// +90 degrees about X turns the lathe's Y axis onto +Z, so the ring faces along
				// the door's depth.
				pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(90f));
				m.ring.render(pose.last(), vc, light, ov, 0xFFFFFFFF);
				pose.popPose();
				float bolts = phase(t, 0f, 0.12f);          // bolts pull in first
				float out   = phase(t, 0.12f, 0.40f) * 1.2f; // disc moves out of the opening
				float side  = phase(t, 0.40f, 1f) * (k.width + 0.4f);
				pose.pushPose();
				pose.translate(side, k.height / 2f, out);
				// rolling: angle = distance / radius
				pose.mulPose(com.mojang.math.Axis.ZP.rotation(-side / r));
				pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(90f));
				m.leafA.render(pose.last(), vc, light, ov, 0xFFFFFFFF);
				// retracted bolts: shrink toward the disc axis
				pose.scale(1f - 0.12f * bolts, 1f, 1f - 0.12f * bolts);
				m.bolts.render(pose.last(), vc, light, ov, 0xFFFFFFFF);
				pose.popPose();
			}
			case HINGE -> {
				// Each leaf swings about its outer edge at y=1, in opposite senses,
				// up to 112 degrees.
				float a = phase(t, 0.05f, 1f) * 112f;
				float w = k.width / 2f;
				pose.pushPose();
				// Translate, rotate, translate back: this turns the leaf about a Z-parallel line
				// at (-w, 1). At 112 degrees the far edge leans 22 degrees past vertical, outward.
				pose.translate(-w, 1f, 0f); // west pivot
				pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(a));
				pose.translate(0f, -1f, 0f);
				m.leafA.render(pose.last(), vc, light, ov, 0xFFFFFFFF);
				pose.popPose();
				pose.pushPose();
				pose.translate(w, 1f, 0f);  // east pivot
				// The opposite sign mirrors the east leaf's swing.
				pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(-a));
				pose.translate(0f, -1f, 0f);
				m.leafB.render(pose.last(), vc, light, ov, 0xFFFFFFFF);
				pose.popPose();
			}
			case LID -> {
				float lift = phase(t, 0f, 0.25f) * 1.06f;   // rises onto the rails
				float slide = phase(t, 0.25f, 1f) * (k.width + 0.4f);
				pose.pushPose();
				pose.translate(slide, lift, 0f);
				m.leafA.render(pose.last(), vc, light, ov, 0xFFFFFFFF);
				pose.popPose();
				// jacks show only while the lid is raised and still over them
				if (lift > 0.01f && slide < 0.5f) {
					pose.pushPose();
					pose.scale(1f, lift + 0.05f, 1f); // extend with the lift
					m.jacks.render(pose.last(), vc, light, ov, 0xFFFFFFFF);
					pose.popPose();
				}
			}
		}
	}

	/** Inventory icon: the closed door, scaled to fit and centred in the
	 *  item cell. */
	public static void renderIcon(DoorKind k, PoseStack pose, VertexConsumer vc, int light) {
		pose.pushPose();
		// Horizontal kinds fit against 1.6 instead of height, because their height lies flat. For
		// width 3 and height 4, s=0.225.
		float s = 0.9f / Math.max(k.width, k.horizontal ? 1.6f : k.height);
		pose.translate(0.5, k.horizontal ? 0.35 : 0.05, 0.5);
		pose.scale(s, s, s);
		// Meshes are centred on x=0, so the 0.5 translate centres them in the cell. t=0 draws the
		// closed state.
		render(k, 0f, pose, vc, light);
		pose.popPose();
	}
}
