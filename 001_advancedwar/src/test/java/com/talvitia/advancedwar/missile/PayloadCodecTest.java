package com.talvitia.advancedwar.missile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvitia.advancedwar.network.FxPayload;
import com.talvitia.advancedwar.network.PadActionPayload;
import com.talvitia.advancedwar.network.RemoteNet;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** Issue #6: the five payloads of this part go onto the wire and come back equal, nothing left over. */
class PayloadCodecTest {
    private static <T> void roundTrip(StreamCodec<ByteBuf, T> codec, T value) {
        ByteBuf buf = Unpooled.buffer();
        codec.encode(buf, value);
        assertEquals(value, codec.decode(buf));
        assertEquals(0, buf.readableBytes(), "all bytes read");
    }

    @Test
    void payloadsPassThroughTheirCodecs() {
        roundTrip(FxPayload.STREAM_CODEC, new FxPayload(2, 10.5, -64.25, 3e6, 62f));
        roundTrip(PadActionPayload.STREAM_CODEC, new PadActionPayload(new BlockPos(-5, 64, 12), 1, new BlockPos(900, 63, -30_000)));
        roundTrip(RemoteNet.Request.STREAM_CODEC, new RemoteNet.Request(true));
        roundTrip(RemoteNet.Action.STREAM_CODEC, new RemoteNet.Action(false, 1, List.of(0, 3, 15), new BlockPos(1, 2, 3), 40));
        roundTrip(RemoteNet.Status.STREAM_CODEC, new RemoteNet.Status(List.of(
                new RemoteNet.PadInfo(GlobalPos.of(Level.OVERWORLD, new BlockPos(0, 64, 0)), "advancedwar:iskander_missile", 1, 1, 57,
                        Optional.of(new BlockPos(400, 63, 0))),
                new RemoteNet.PadInfo(GlobalPos.of(Level.NETHER, new BlockPos(8, 70, -8)), "", 0, 7, -1, Optional.empty()))));
    }
}
