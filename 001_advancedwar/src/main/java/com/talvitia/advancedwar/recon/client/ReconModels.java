/*
 * Builds the meshes for the recon drones, the Orlan variant add-ons, the VOG and the catapult with
 * its carriage. Each accessor first returns its static field if that field is set. Otherwise it
 * builds the mesh with a MeshBuilder, stores it and returns it, so each mesh is built once.
 * clear() resets every field, and the next call to each accessor builds that mesh again. The
 * public rail and propeller constants repeat coordinates that are hard-coded in the builders.
 */
package com.talvitia.advancedwar.recon.client;

import com.talvitia.advancedwar.artillery.client.VehicleTex;
import com.talvitia.advancedwar.client.mesh.Mesh;
import com.talvitia.advancedwar.client.mesh.MeshBuilder;
import com.talvitia.advancedwar.client.mesh.Profile;
import com.talvitia.advancedwar.defense.client.DroneModels;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Meshes for the recon drones, their variant add-ons, the VOG munition and the
 *  launch catapult. Each is built on first use and cached until clear(). */
public final class ReconModels {
	private ReconModels() {}

	/**
	 * A null field means the mesh has not been built since the last clear().
	 */
	private static Mesh orlan, orlanProp, mavic, mavicProp, vog, orlanRelay, orlanEw;
	private static Mesh catapult, carriage;

	public static void clear() {
		orlan = orlanProp = mavic = mavicProp = vog = orlanRelay = orlanEw = null;
		catapult = carriage = null;
	}

	public static Mesh orlan() {
		if (orlan != null) return orlan;
		MeshBuilder b = new MeshBuilder(1f);

		// Fuselage lathed along the y=0.25 axis.
		b.transform(new Matrix4f().translate(0f, 0.25f, 0f).rotateX((float) Math.PI / 2f));
		b.latheLocal(new Profile().at(-0.95f, 0f).at(-0.95f, 0.03f)
				.to(0.40f, 0.06f).to(0.45f, 0.09f).to(0.95f, 0.09f).to(0.10f, 0.075f)
				.dome(0.9f, 4), 14, DroneModels.LIGHT);
		b.latheLocal(new Profile().at(0.78f, 0.075f).to(0.08f, 0.072f).to(0.03f, 0.03f).close(),
				12, DroneModels.GRAPHITE);
		// Resetting the transform keeps the parts added after this in plain model space instead of
		// in the rotated frame used for the fuselage.
		b.transform(null);

		b.frustum(-1.55f, -0.04f, 1.55f, 0.30f, 0.33f, -1.50f, -0.02f, 1.50f, 0.26f, 0.37f, DroneModels.LIGHT);
		b.aabb(-0.04f, 0.32f, -0.02f, 0.04f, 0.36f, 0.26f, DroneModels.LIGHT);
		b.aabb(-0.45f, 0.26f, -0.95f, 0.45f, 0.285f, -0.76f, DroneModels.LIGHT);
		b.frustum(-0.015f, -0.95f, 0.015f, -0.74f, 0.28f, -0.015f, -0.95f, 0.015f, -0.86f, 0.56f, DroneModels.LIGHT);

		// Dome under the fuselage.
		b.transform(new Matrix4f().translate(0f, 0.12f, 0.35f));
		b.latheLocal(new Profile().at(-0.06f, 0f).at(-0.06f, 0.05f).dome(1.0f, 4), 10, DroneModels.GRAPHITE);
		b.transform(null);
		b.aabb(-0.005f, 0.33f, -0.40f, 0.005f, 0.52f, -0.39f, DroneModels.METAL);

		// The assignment stores the mesh in the cache and returns it in the same step.
		return orlan = b.build();
	}

	/** Relay variant add-on: a tall mast plus boxes above and below the fuselage. */
	public static Mesh orlanRelay() {
		if (orlanRelay != null) return orlanRelay;
		MeshBuilder b = new MeshBuilder(1f);
		// The mast is 0.024 wide and rises from y 0.37 to 1.05.
		b.aabb(-0.012f, 0.37f, 0.02f, 0.012f, 1.05f, 0.044f, DroneModels.METAL);
		b.aabb(-0.006f, 0.37f, -0.32f, 0.006f, 0.60f, -0.16f, DroneModels.GRAPHITE);
		b.aabb(-0.07f, 0.10f, -0.35f, 0.07f, 0.17f, 0.05f, DroneModels.GRAPHITE);
		b.aabb(-0.004f, -0.05f, -0.20f, 0.004f, 0.10f, -0.18f, DroneModels.METAL);
		return orlanRelay = b.build();
	}

	/** EW variant add-on: a pod on each side with two small antennas beneath. */
	public static Mesh orlanEw() {
		if (orlanEw != null) return orlanEw;
		MeshBuilder b = new MeshBuilder(1f);
		// side takes only the values -1 and 1, which mirrors the parts across x. For example, with
		// side -1 the pod spans x from -1.01 to -0.89.
		for (int side = -1; side <= 1; side += 2) {
			b.aabb(side * 0.95f - 0.06f, 0.20f, -0.28f, side * 0.95f + 0.06f, 0.32f, 0.38f, DroneModels.GRAPHITE);
			b.aabb(side * 0.95f - 0.004f, 0.08f, -0.10f, side * 0.95f + 0.004f, 0.20f, -0.06f, DroneModels.METAL);
			b.aabb(side * 0.95f - 0.004f, 0.08f, 0.15f, side * 0.95f + 0.004f, 0.20f, 0.19f, DroneModels.METAL);
		}
		return orlanEw = b.build();
	}

	/** Catapult vehicle: frame, launch rails from (RAIL_Y0, RAIL_Z0) to
	 *  (RAIL_Y1, RAIL_Z1), supports, a central beam, nose with grille and a
	 *  cylinder at the front corner. */
	public static Mesh catapult() {
		if (catapult != null) return catapult;
		MeshBuilder b = new MeshBuilder(1f);

		for (int side = -1; side <= 1; side += 2) {
			// Frame rail.
			b.aabb(side * 0.55f - 0.06f, 0.0f, -2.9f, side * 0.55f + 0.06f, 0.12f, 2.3f, VehicleTex.RU_DARK);
			// Launch rail.
			beam(b, new Vector3f(side * 0.12f, 0.62f, -2.2f),
					new Vector3f(side * 0.12f, 1.95f, 2.7f), 0.08f, VehicleTex.STEEL);
			// Rear upright.
			b.aabb(side * 0.45f - 0.05f, 0.12f, 1.85f, side * 0.45f + 0.05f, 1.64f, 1.95f, VehicleTex.RU_GREEN);
			// Mid strut up to the rail.
			beam(b, new Vector3f(side * 0.50f, 0.12f, 0.60f), new Vector3f(side * 0.12f, 1.30f, 0.55f), 0.06f, VehicleTex.RU_GREEN);
		}
		b.aabb(-0.55f, 0.12f, -2.15f, 0.55f, 0.60f, -1.95f, VehicleTex.RU_GREEN);
		b.aabb(-0.50f, 1.56f, 1.85f, 0.50f, 1.66f, 1.95f, VehicleTex.RU_GREEN);
		b.aabb(-0.30f, 1.30f, 0.50f, 0.30f, 1.36f, 0.62f, VehicleTex.RU_GREEN);

		// Central beam under the rails.
		beam(b, new Vector3f(0f, 0.46f, -1.9000001f), new Vector3f(0f, 1.15f, 0.70f), 0.16f, VehicleTex.STEEL);
		// Nose and its grille.
		b.aabb(-0.45f, 0.12f, -2.85f, 0.45f, 0.78f, -2.25f, VehicleTex.RU_GREEN);
		b.aabb(-0.44f, 0.30f, -2.86f, 0.44f, 0.70f, -2.84f, VehicleTex.GRILLE);
		// The offset moves only the cylinder. It is set back to zero afterwards so parts added
		// later keep their own coordinates.
		b.offset(0.75f, -2.55f).cylinder(0.12f, 0.95f, 0.18f, 12, VehicleTex.RU_DARK, false).offset(0f, 0f);

		return catapult = b.build();
	}

	/** Launch carriage: a base plate with a narrow block on top. */
	public static Mesh carriage() {
		if (carriage != null) return carriage;
		MeshBuilder b = new MeshBuilder(1f);
		b.aabb(-0.20f, -0.02f, -0.30f, 0.20f, 0.10f, 0.30f, VehicleTex.RU_DARK);
		b.aabb(-0.05f, 0.10f, -0.25f, 0.05f, 0.18f, 0.20f, VehicleTex.STEEL);
		return carriage = b.build();
	}

	/** 8-vertex beam of the given thickness between two endpoints. */
	private static void beam(MeshBuilder b, Vector3f a, Vector3f c, float thick, MeshBuilder.Region region) {
		Vector3f dir = new Vector3f(c).sub(a);
		// A beam whose endpoints coincide has no direction to build around, so nothing is added.
		if (dir.lengthSquared() < 1e-8f) return;
		dir.normalize();
		// For a nearly vertical beam the world up vector would be almost parallel to dir, and
		// their cross product would be close to zero. The x axis is used in that case.
		Vector3f up = Math.abs(dir.y) > 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
		Vector3f u = new Vector3f(dir).cross(up).normalize().mul(thick / 2f);
		// u and v are perpendicular to dir and to each other, and each has length thick/2. The
		// cross-section is therefore a square of side thick, for example 0.08 for the launch
		// rails.
		Vector3f v = new Vector3f(dir).cross(u).normalize().mul(thick / 2f);
		float[][] corner = new float[8][];
		for (int e = 0; e < 2; e++) for (int su = 0; su < 2; su++) for (int sv = 0; sv < 2; sv++) {
			Vector3f p = new Vector3f(e == 0 ? a : c)
					.add(su == 0 ? -u.x : u.x, su == 0 ? -u.y : u.y, su == 0 ? -u.z : u.z)
					.add(sv == 0 ? -v.x : v.x, sv == 0 ? -v.y : v.y, sv == 0 ? -v.z : v.z);
			// The index is e*4+su*2+sv. Indices 0 to 3 are at a and 4 to 7 are at c. For example,
			// e=1, su=0, sv=1 gives index 5, which is c-u+v. hexa receives the corners in this
			// order.
			corner[e * 4 + su * 2 + sv] = new float[] { p.x, p.y, p.z };
		}
		b.hexa(corner, region);
	}

	public static final float RAIL_Y0 = 0.62f;
	public static final float RAIL_Z0 = -2.2f;
	public static final float RAIL_Y1 = 1.95f;
	public static final float RAIL_Z1 = 2.7f;
	/**
	 * 0.25 is the fuselage lathe axis height used in orlan().
	 */
	public static final float ORLAN_PROP_Y = 0.25f;
	public static final float ORLAN_PROP_Z = 1.0f;

	public static Mesh orlanProp() {
		if (orlanProp != null) return orlanProp;
		MeshBuilder b = new MeshBuilder(1f);
		b.aabb(-0.34f, -0.025f, -0.008f, 0.34f, 0.025f, 0.008f, DroneModels.PROP);
		return orlanProp = b.build();
	}

	public static Mesh mavic() {
		if (mavic != null) return mavic;
		MeshBuilder b = new MeshBuilder(1f);

		b.frustum(-0.09f, -0.16f, 0.09f, 0.15f, 0.05f,
				-0.08f, -0.13f, 0.08f, 0.12f, 0.13f, DroneModels.GRAPHITE);

		// Bit 0 of i selects the x side and bit 1 the z side, so the loop visits each of the four
		// corners exactly once.
		for (int i = 0; i < 4; i++) {
			float sx = (i & 1) == 0 ? -1f : 1f, sz = (i & 2) == 0 ? -1f : 1f;
			// This is the arm's angle in degrees toward its motor. For i=3 it is atan2(0.15,
			// 0.17), about 41.4.
			float ang = (float) Math.toDegrees(Math.atan2(sz * 0.15f, sx * 0.17f));
			b.box(ang, 0.05f, 0.21f, 0.08f, 0.10f, -0.012f, 0.012f, DroneModels.GRAPHITE);
			b.offset(sx * 0.17f, sz * 0.15f).cylinder(0.08f, 0.13f, 0.025f, 8, DroneModels.CARBON, false);
		}
		// Each motor cylinder leaves the offset at its corner, so the offset is cleared before the
		// body parts that follow.
		b.offset(0, 0);

		b.aabb(-0.035f, 0f, 0.12f, 0.035f, 0.05f, 0.18f, DroneModels.CARBON);
		b.aabb(-0.05f, 0f, -0.08f, 0.05f, 0.05f, 0.04f, DroneModels.OLIVE);

		return mavic = b.build();
	}

	public static Mesh mavicProp() {
		if (mavicProp != null) return mavicProp;
		MeshBuilder b = new MeshBuilder(1f);
		b.aabb(-0.11f, 0f, -0.012f, 0.11f, 0.006f, 0.012f, DroneModels.PROP);
		return mavicProp = b.build();
	}

	/** VOG munition: olive lathed body with four fins. */
	public static Mesh vog() {
		if (vog != null) return vog;
		MeshBuilder b = new MeshBuilder(1f);
		b.latheLocal(new Profile().at(-0.06f, 0f).at(-0.06f, 0.012f)
				.to(0.02f, 0.015f).to(0.06f, 0.015f).ogive(0.03f, 0.004f, 3).close(),
				8, DroneModels.OLIVE);
		b.fins(4, 45, 0.012f, -0.13f, 0.07f, 0.02f, 0.06f, 0f, 0.004f, DroneModels.PROP);
		return vog = b.build();
	}
}
