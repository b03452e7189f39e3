package com.talvitia.advancedwar.client.mesh;

import java.util.ArrayList;
import java.util.List;

/**
 * A revolution profile: an ordered list of <b>stations</b> along the long axis (+Y), each a
 * {@code (y, r)} pair — height and radial distance from the axis. {@link MeshBuilder#lathe}
 * revolves it into a mesh.
 */
public final class Profile {
    private final List<float[]> pts = new ArrayList<>();

    /** Add an explicit station at height {@code y}, radius {@code r} (negative radii become 0). */
    public Profile at(float y, float r) {
        // Stations keep insertion order and are never sorted. lathe walks them in this order.
        pts.add(new float[]{y, Math.max(0.0f, r)});
        return this;
    }

    public float y(int i) {
        return pts.get(i)[0];
    }

    public float r(int i) {
        return pts.get(i)[1];
    }

    public int size() {
        return pts.size();
    }

    /** Y of the most recent station (0 if empty). */
    public float lastY() {
        return pts.isEmpty() ? 0.0f : pts.get(pts.size() - 1)[0];
    }

    /** Radius of the most recent station (0 if empty). */
    public float lastR() {
        return pts.isEmpty() ? 0.0f : pts.get(pts.size() - 1)[1];
    }

    /** Straight run: a single station {@code length} up at radius {@code r}. */
    public Profile to(float length, float r) {
        return at(lastY() + length, r);
    }

    /**
     * Tangent-ogive nose from the current top to a tip of radius {@code tipR} over
     * {@code length}, in {@code steps} stations.
     */
    public Profile ogive(float length, float tipR, int steps) {
        // The loop starts at 1 because the current top station is already the x = 0 point.
        float y0 = lastY(), base = lastR();
        float r = base - tipR;
        // rho is the ogive arc radius. Example: base 1, tipR 0 and length 3 give r = 1 and rho =
        // 5. At x = 3 the radius is sqrt(25 - 9) + 1 - 5 = 0.
        float rho = (r * r + length * length) / (2.0f * r);
        for (int i = 1; i <= steps; i++) {
            float x = length * i / steps;
            float rr = (float) Math.sqrt(Math.max(0.0f, rho * rho - x * x)) + r - rho;
            at(y0 + x, tipR + Math.max(0.0f, rr));
        }
        return this;
    }

    /**
     * Rounded-dome nose from the current top to the axis: a quarter ellipse whose height is the
     * current radius times {@code squash}, dropping to radius 0 at the tip.
     */
    public Profile dome(float squash, int steps) {
        float y0 = lastY(), base = lastR();
        for (int i = 1; i <= steps; i++) {
            double a = (Math.PI / 2.0) * i / steps;
            // Example: base 0.5 and squash 2 put the tip 1 above the current top.
            at(y0 + (float) Math.sin(a) * base * squash, (float) Math.cos(a) * base);
        }
        return this;
    }

    /** Close the top to the axis (radius 0). */
    public Profile close() {
        return at(lastY(), 0.0f);
    }

    /**
     * Bell nozzle hanging <em>below</em> {@code yTop}: throat {@code throatR} up top, flaring out to
     * {@code exitR} over {@code length}.
     */
    public static Profile nozzle(float yTop, float throatR, float exitR, float length) {
        Profile p = new Profile();
        // The profile never reaches radius 0, so the lathed bell stays open at both ends.
        p.at(yTop - length, exitR * 0.92f); // thin exit lip (not a hard zero edge)
        p.at(yTop - length, exitR);
        int steps = 5;
        for (int i = 1; i <= steps; i++) {
            float t = (float) i / steps;
            // sqrt(t) flares fastest near the exit: at t = 0.25 the radius is already halfway to
            // the throat. At t = 1 it ends at throatR, at height yTop.
            float r = exitR + (throatR - exitR) * (float) Math.sqrt(t);
            p.at(yTop - length + length * t, r);
        }
        return p;
    }
}
