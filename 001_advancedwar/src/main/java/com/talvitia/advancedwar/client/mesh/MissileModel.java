package com.talvitia.advancedwar.client.mesh;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A missile modelled as ordered {@link #stages}, with the bottom Y of each stage in
 * {@link #stageBottom}. {@link #piece} is an optional separate mesh, with {@link #pieceX} as
 * its X position.
 */
public record MissileModel(List<Mesh> stages,
                           float[] stageBottom,
                           float[] nozzleR,
                           float length,
                           float radius,
                           @Nullable Mesh piece,
                           float pieceX) {

    public int stageCount() {
        return stages.size();
    }

    /**
     * Tail (lowest) Y of stage {@code dropped}. Clamped to the last entry so an over-counted
     * index can't fall off the end.
     */
    public float tailY(int dropped) {
        // Only high indices are clamped: with three entries, 5 reads index 2. A negative index, or
        // an empty array, throws.
        return stageBottom[Math.min(dropped, stageBottom.length - 1)];
    }
}
