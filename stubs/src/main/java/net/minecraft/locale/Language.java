// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The loaded language: every assets/<namespace>/lang/en_us.json on the class path, merged, keys to text. */
public final class Language {
    private static volatile Language instance = load(List.of("minecraft"));
    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    /** Reads en_us.json of each namespace from every class-path entry that holds one; later entries add keys. */
    public static Language load(Collection<String> namespaces) {
        Map<String, String> table = new HashMap<>();
        for (String ns : namespaces) {
            try {
                for (URL url : Collections.list(Language.class.getClassLoader().getResources("assets/" + ns + "/lang/en_us.json"))) {
                    try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                            table.putIfAbsent(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new Language(table);
    }

    public static Language getInstance() { return instance; }

    public static void inject(Language language) { instance = language; }

    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }
}
