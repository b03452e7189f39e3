// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import javax.annotation.Nullable;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A translation key with its arguments, shown as the loaded language's text for it. */
public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String key;
    @Nullable private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }
    @Nullable public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    /** The loaded language's text for the key (else the fallback, else the key), each %s or %n$s an argument, %% a %. */
    private String text() {
        String template = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        StringBuilder sb = new StringBuilder();
        Matcher m = FORMAT.matcher(template);
        int at = 0;
        int next = 0;
        while (m.find()) {
            sb.append(template, at, m.start());
            at = m.end();
            if (m.group().equals("%%")) {
                sb.append('%');
                continue;
            }
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // a malformed template or a missing argument shows the template as it is
            if (!"s".equals(m.group(2)) || i < 0 || i >= args.length) return template;
            sb.append(args[i] instanceof FormattedText t ? t.getString() : String.valueOf(args[i]));
        }
        return sb.append(template.substring(at)).toString();
    }

    @Override public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) { return consumer.accept(style, text()); }
    @Override public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) { return consumer.accept(text()); }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args));
    }
    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
