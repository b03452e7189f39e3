package com.talvitia.advancedwar.raid;

/**
 * What a decoy platform imitates.
 *
 * <p>{@code realName} is the translation key of the real launcher block.
 */
public enum DecoyKind {
    /**
     * GRAD doubles as the fallback kind for a decoy block entity whose block is not a DecoyBlock.
     */
    GRAD("grad", (byte) 1, "block.advancedwar.grad_mlrs"),
    S400("s400", (byte) 2, "block.advancedwar.s400_launcher");

    public final String id;
    public final byte mark;
    public final String realName;

    DecoyKind(String id, byte mark, String realName) {
        this.id = id;
        this.mark = mark;
        this.realName = realName;
    }
}
