// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.Objects;

/** A text that would replace a range of the input. */
public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;

    public Suggestion(StringRange range, String text) {
        this.range = range;
        this.text = text;
    }

    public StringRange getRange() { return range; }

    /** The same suggestion widened to cover the given range of the command. */
    public Suggestion expand(String command, StringRange range) {
        if (range.equals(this.range)) return this;
        StringBuilder result = new StringBuilder();
        if (range.getStart() < this.range.getStart()) result.append(command, range.getStart(), this.range.getStart());
        result.append(text);
        if (range.getEnd() > this.range.getEnd()) result.append(command, this.range.getEnd(), range.getEnd());
        return new Suggestion(range, result.toString());
    }

    public int compareToIgnoreCase(Suggestion b) { return text.compareToIgnoreCase(b.text); }

    @Override public int compareTo(Suggestion o) { return text.compareTo(o.text); }
    @Override public boolean equals(Object o) {
        return o instanceof Suggestion s && range.equals(s.range) && text.equals(s.text);
    }
    @Override public int hashCode() { return Objects.hash(range, text); }
    @Override public String toString() { return "Suggestion{range=" + range + ", text='" + text + "'}"; }
}
