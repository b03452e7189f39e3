// Stand-in for the host (NeoForge 1.21.1): only what the mod calls.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Keeps the registered payloads per direction and carries one across: encode, decode, handle. */
public class NetworkRegistry {
    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {}

    private static final Map<ResourceLocation, Entry<?>> TO_SERVER = new HashMap<>();
    private static final Map<ResourceLocation, Entry<?>> TO_CLIENT = new HashMap<>();

    private NetworkRegistry() {}

    static synchronized <T extends CustomPacketPayload> void register(boolean toServer, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Map<ResourceLocation, Entry<?>> map = toServer ? TO_SERVER : TO_CLIENT;
        if (map.putIfAbsent(type.id(), new Entry<>(codec, handler)) != null)
            throw new IllegalStateException("Payload " + type.id() + " is already registered for this direction");
    }

    /**
     * Encodes the payload through its codec into a fresh buffer, decodes a copy from it and calls the
     * receiving side's handler with that copy; {@code receiver} is the receiving side's player.
     */
    public static void deliver(boolean toServer, CustomPacketPayload payload, Player receiver, RegistryAccess registryAccess) {
        Entry<?> entry = (toServer ? TO_SERVER : TO_CLIENT).get(payload.type().id());
        if (entry == null)
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent "
                    + (toServer ? "to the server" : "to the client"));
        handle(entry, payload, receiver, registryAccess);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(Entry<T> entry, CustomPacketPayload payload,
            Player receiver, RegistryAccess registryAccess) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
        try {
            entry.codec().encode(buf, (T) payload);
            T copy = entry.codec().decode(buf);
            if (buf.readableBytes() > 0)
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes()
                        + " bytes unread after decoding");
            IPayloadContext context = () -> receiver;
            // The handler runs right away on the thread that sent the payload, unlike NeoForge,
            // which sends it over a connection and by default runs handlers on the receiving
            // side's main thread.
            entry.handler().handle(copy, context);
        } finally {
            buf.release();
        }
    }
}
