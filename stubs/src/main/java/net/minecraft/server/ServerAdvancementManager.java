// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The advancements of every data/<namespace>/advancement/ folder on the class path. */
public class ServerAdvancementManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerAdvancementManager.class);
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    /**
     * Advancements are read once, when this object is made, from every data folder the class
     * loader finds (jar entries through a zip file system). Minecraft instead loads them from the
     * server's data packs on each reload, and builds and checks an advancement tree, which is not
     * done here.
     */
    public ServerAdvancementManager() {
        try {
            Enumeration<URL> roots = ServerAdvancementManager.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                if ("jar".equals(uri.getScheme())) {
                    try (FileSystem fs = FileSystems.newFileSystem(uri, Map.of())) {
                        readRoot(fs.getPath("data"));
                    }
                } else {
                    readRoot(Path.of(uri));
                }
            }
        } catch (Exception e) {
            LOGGER.error("Couldn't read advancements", e);
        }
    }

    private void readRoot(Path data) throws IOException {
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path dir = ns.resolve("advancement");
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        String name = dir.relativize(file).toString().replace('\\', '/');
                        if (!name.endsWith(".json")) continue;
                        String namespace = ns.getFileName().toString().replace("/", "");
                        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace,
                                name.substring(0, name.length() - ".json".length()));
                        read(id, file);
                    }
                }
            }
        }
    }

    private void read(ResourceLocation id, Path file) {
        try (Reader reader = Files.newBufferedReader(file)) {
            JsonElement json = JsonParser.parseReader(reader);
            Advancement.CODEC.parse(JsonOps.INSTANCE, json)
                    .resultOrPartial(msg -> LOGGER.error("Parsing error loading advancement {}: {}", id, msg))
                    .ifPresent(a -> advancements.put(id, new AdvancementHolder(id, a)));
        } catch (Exception e) {
            LOGGER.error("Couldn't read advancement {}", id, e);
        }
    }

    @Nullable public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
}
