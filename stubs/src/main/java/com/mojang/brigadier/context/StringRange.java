// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package com.mojang.brigadier.context;

/** A [start, end) span of the input. */
public class StringRange {
    private final int start;
    private final int end;

    public StringRange(int start, int end) { this.start = start; this.end = end; }

    public static StringRange at(int pos) { return new StringRange(pos, pos); }
    public static StringRange between(int start, int end) { return new StringRange(start, end); }
    public static StringRange encompassing(StringRange a, StringRange b) {
        return new StringRange(Math.min(a.start, b.start), Math.max(a.end, b.end));
    }

    public int getStart() { return start; }
    public int getEnd() { return end; }
    public boolean isEmpty() { return start == end; }

    @Override public boolean equals(Object o) { return o instanceof StringRange r && r.start == start && r.end == end; }
    /**
     * Brigadier hashes with Objects.hash(start, end), so values differ here; equal ranges still
     * hash alike.
     */
    @Override public int hashCode() { return 31 * start + end; }
    @Override public String toString() { return "StringRange{start=" + start + ", end=" + end + "}"; }
}
