// Stand-in for the host (NeoForge 1.21.1 loading in a development run): the loader's part of the host example.
package net.minecraft.client.main;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Finds the mods (the class-path entries holding META-INF/neoforge.mods.toml), constructs their @Mod classes for
 * this dist with a mod bus and a ModContainer, and fires the start-up events on that bus in NeoForge's order.
 */
final class ModLoading {
    /** Registries whose entries others need come first; the rest follow in the root registry's order. */
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER = List.of(
            Registries.DATA_COMPONENT_TYPE, Registries.SOUND_EVENT, Registries.PARTICLE_TYPE, Registries.BLOCK,
            Registries.FLUID, Registries.ITEM, Registries.ENTITY_TYPE, Registries.BLOCK_ENTITY_TYPE,
            Registries.MOB_EFFECT, Registries.ARMOR_MATERIAL, Registries.CREATIVE_MODE_TAB);

    final List<Container> mods = new ArrayList<>();

    /** A loaded mod: its id and its own event bus. */
    static final class Container extends ModContainer {
        private final IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();

        Container(String modId) {
            super(modId);
        }

        public IEventBus getEventBus() { return bus; }
    }

    /** Constructs every @Mod class found for this dist: the common ones first, then the dist's own. */
    void constructMods() throws IOException, ReflectiveOperationException {
        List<Class<?>> entries = new ArrayList<>();
        for (String name : modClassNames()) {
            Class<?> c = Class.forName(name, false, ModLoading.class.getClassLoader());
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && List.of(mod.dist()).contains(FMLEnvironment.dist)) entries.add(c);
        }
        entries.sort(Comparator.comparingInt(c -> c.getAnnotation(Mod.class).dist().length == Dist.values().length ? 0 : 1));
        for (Class<?> c : entries) {
            String modId = c.getAnnotation(Mod.class).value();
            Container container = mods.stream().filter(m -> m.getModId().equals(modId)).findFirst().orElse(null);
            if (container == null) mods.add(container = new Container(modId));
            Constructor<?> ctor = c.getConstructors()[0];
            Object[] args = new Object[ctor.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = ctor.getParameterTypes()[i];
                args[i] = type == IEventBus.class ? container.getEventBus() : type == Dist.class ? FMLEnvironment.dist : container;
            }
            ctor.newInstance(args);
        }
    }

    /** The roots of the class-path entries (folders or jars) that hold a META-INF/neoforge.mods.toml. */
    static List<Path> modRoots() throws IOException {
        List<Path> roots = new ArrayList<>();
        for (URL url : Collections.list(ModLoading.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            URI uri = URI.create(url.toString());
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (java.nio.file.FileSystemAlreadyExistsException ignored) {
                    // opened before
                }
            }
            roots.add(Path.of(uri).getParent().getParent());
        }
        return roots;
    }

    /** Names of the classes that carry @Mod, in the mods' class-path entries. */
    private static Set<String> modClassNames() throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (Path root : modRoots()) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    byte[] bytes;
                    try (InputStream in = Files.newInputStream(p)) {
                        bytes = in.readAllBytes();
                    }
                    // only classes whose constant pool names the annotation
                    if (!new String(bytes, StandardCharsets.ISO_8859_1).contains("Lnet/neoforged/fml/common/Mod;")) continue;
                    String rel = root.relativize(p).toString().replace('\\', '/');
                    names.add(rel.substring(0, rel.length() - ".class".length()).replace('/', '.'));
                }
            }
        }
        return names;
    }

    /** The mod-bus start-up: registries, payloads, capabilities, then the client's registration events. */
    void fireStartupEvents(Minecraft minecraft) {
        List<Registry<?>> registries = new ArrayList<>();
        for (ResourceKey<? extends Registry<?>> key : REGISTRY_ORDER) registries.add(BuiltInRegistries.REGISTRY.get(key.location()));
        registries.add(NeoForgeRegistries.ATTACHMENT_TYPES);
        BuiltInRegistries.REGISTRY.forEach(r -> {
            if (!registries.contains(r)) registries.add(r);
        });
        for (Registry<?> registry : registries) post(new RegisterEvent(registry.key(), registry));
        post(new RegisterPayloadHandlersEvent());
        post(new RegisterCapabilitiesEvent());
        post(new EntityRenderersEvent.RegisterRenderers());
        post(new EntityRenderersEvent.AddLayers());
        post(new RegisterKeyMappingsEvent(minecraft.options));
        for (Container mod : mods) minecraft.gui.initModdedOverlays(mod.getEventBus());
        post(new RegisterParticleProvidersEvent(minecraft.particleEngine));
        post(new RegisterClientExtensionsEvent());
    }

    private void post(net.neoforged.bus.api.Event event) {
        for (Container mod : mods) mod.getEventBus().post(event);
    }

    /** Loads the configs of that type from the run folder's config/ (defaults where no file is). */
    List<String> loadConfigs(ModConfig.Type type, Path configDir) throws IOException {
        ConfigTracker.INSTANCE.loadConfigs(type, configDir);
        List<String> lines = new ArrayList<>();
        for (ModConfig config : ConfigTracker.INSTANCE.configSets(type)) {
            Path file = configDir.resolve(config.getFileName());
            lines.add(config.getFileName() + (Files.isRegularFile(file) ? " read from " + file : " not found: defaults"));
        }
        return lines;
    }
}
