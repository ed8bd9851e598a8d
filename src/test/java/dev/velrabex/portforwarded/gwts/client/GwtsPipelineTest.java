/*
 * Runs the GWTS frame codec and client handlers on Netty EmbeddedChannels, in memory and with no
 * sockets. The encode and decode helpers each push a message through a fresh single-handler
 * channel. That lets a test feed a pipeline real wire bytes and turn whatever it writes back into
 * a frame to assert on. The tests cover a status query and its answer, a status payload carrying a
 * large icon, how the decoder handles partial, unknown and oversized input, and the heartbeat sent
 * on idle.
 */
package dev.velrabex.portforwarded.gwts.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.velrabex.portforwarded.common.log.ClientLoggerFactory;
import dev.velrabex.portforwarded.fabric.FabricLoggerAdapter;
import dev.velrabex.portforwarded.gwts.client.handler.ClientControlHandler;
import dev.velrabex.portforwarded.gwts.client.internal.ClientState;
import dev.velrabex.portforwarded.gwts.client.internal.HeartbeatHandler;
import dev.velrabex.portforwarded.gwts.client.logging.ClientLogger;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsFrame;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsFrameDecoder;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsFrameEncoder;
import dev.velrabex.portforwarded.gwts.core.protocol.GwtsMessageType;
import dev.velrabex.portforwarded.gwts.core.protocol.StatusInfo;
import dev.velrabex.portforwarded.gwts.core.util.StatusPayloadCodec;
import dev.velrabex.portforwarded.gwts.core.util.VarInts;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.IdleStateEvent;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class GwtsPipelineTest {

    /**
     * Each call builds its own encoder channel, so no state carries between frames; readOutbound
     * hands back the one buffer the encoder wrote, or null if it wrote nothing.
     */
    private static ByteBuf encode(GwtsFrame frame) {
        EmbeddedChannel encoder = new EmbeddedChannel(new GwtsFrameEncoder());
        encoder.writeOutbound(frame);
        return encoder.readOutbound();
    }

    /**
     * Returns the first frame the decoder produced from these bytes, or null if it produced none.
     */
    private static GwtsFrame decode(ByteBuf bytes) {
        EmbeddedChannel decoder = new EmbeddedChannel(new GwtsFrameDecoder());
        decoder.writeInbound(bytes);
        return decoder.readInbound();
    }

    @Test
    void statusQueryIsAnsweredWithTheSameRequestId() {
        ClientLogger logger = ClientLoggerFactory.fromAbstractLogger(new FabricLoggerAdapter());
        // No connection is dialled here: frames enter and leave through the embedded channel below
        // instead of a socket.
        ClientState state = new ClientState(PortForwardedClientConfig.defaults("localhost", 7000, "127.0.0.1", 25565),
                null, logger, event -> { });
        // Inbound bytes pass the decoder and then reach the control handler. Whatever the handler
        // writes travels back out through the encoder, which is why readOutbound below yields
        // bytes that must be decoded again.
        EmbeddedChannel channel = new EmbeddedChannel(
                new GwtsFrameDecoder(), new GwtsFrameEncoder(), new ClientControlHandler(state, logger));
        ByteBuf query = Unpooled.buffer();
        StatusPayloadCodec.writeQuery(query, 42);

        // The request id 42 travels both as the frame's stream id and inside the query payload.
        // The assertion reads it back from the response payload, so it checks the id the codec
        // carries.
        channel.writeInbound(encode(new GwtsFrame(GwtsMessageType.STATUS_QUERY, 42, query)));

        GwtsFrame response = decode(channel.readOutbound());
        assertEquals(GwtsMessageType.STATUS_RESPONSE, response.messageType());
        assertEquals(42, StatusPayloadCodec.readResponse(response.payload()).requestId());
    }

    @Test
    void statusResponseKeepsAServerIcon() {
        // A favicon string of 6000 repeated characters plus the data-URL prefix checks that the
        // codec round-trips a long string unchanged.
        String icon = "data:image/png;base64," + "A".repeat(6000);
        ByteBuf payload = Unpooled.buffer();
        StatusPayloadCodec.writeResponse(payload, 7, StatusInfo.builder()
                .motd("A server").faviconBase64(icon).versionName("1.21").protocol(767).playersOnline(1).playersMax(20).build());

        // Writing and reading use one buffer. Its reader index is still at 0, so this decodes
        // exactly what was just written, with no framing in between.
        StatusPayloadCodec.StatusResponse response = StatusPayloadCodec.readResponse(payload);
        assertEquals(icon, response.info().faviconBase64());
        assertEquals(20, response.info().playersMax());
    }

    @Test
    void decoderWaitsForASplitFrameAndClosesOnAnUnknownTypeOrAnOversizedLength() {
        EmbeddedChannel decoder = new EmbeddedChannel(new GwtsFrameDecoder());
        ByteBuf bytes = encode(new GwtsFrame(GwtsMessageType.DATA, 3, Unpooled.copiedBuffer("abc", StandardCharsets.UTF_8)));

        // readRetainedSlice takes the first four bytes and moves the reader index of bytes past
        // them, so the next write hands over only the rest. The slice is retained so the decoder
        // releasing it does not free memory still shared with bytes. With a one-byte type and
        // one-byte varints for stream 3 and length 3, laid out as the oversized header below, four
        // bytes are the header plus "a", too few for a frame.
        decoder.writeInbound(bytes.readRetainedSlice(4));
        assertNull(decoder.readInbound());
        decoder.writeInbound(bytes);
        GwtsFrame frame = decoder.readInbound();
        assertEquals(3, frame.streamId());
        assertEquals("abc", frame.payload().toString(StandardCharsets.UTF_8));

        // A type byte the decoder does not recognise makes it close the channel rather than skip
        // the frame.
        decoder.writeInbound(Unpooled.wrappedBuffer(new byte[] {0x7f, 0, 0}));
        assertFalse(decoder.isOpen());

        EmbeddedChannel oversized = new EmbeddedChannel(new GwtsFrameDecoder());
        ByteBuf header = Unpooled.buffer();
        header.writeByte(GwtsMessageType.DATA.id());
        VarInts.writeVarInt(header, 1);
        // The declared length is 64 * 1024 * 1024 = 67,108,864 bytes, but only 1024 body bytes
        // follow. The channel still closes, so the decoder rejects the length from the header
        // alone instead of waiting for the body.
        VarInts.writeVarInt(header, 64 * 1024 * 1024);
        oversized.writeInbound(header.writeBytes(new byte[1024]));
        assertFalse(oversized.isOpen());
    }

    @Test
    void idleConnectionSendsAnEncodedHeartbeat() {
        EmbeddedChannel channel = new EmbeddedChannel(new HeartbeatHandler(), new GwtsFrameDecoder(), new GwtsFrameEncoder());

        // The idle event enters at the head of the pipeline, so HeartbeatHandler sees it first;
        // the frame it sends is checked by decoding what leaves the channel.
        channel.pipeline().fireUserEventTriggered(IdleStateEvent.ALL_IDLE_STATE_EVENT);

        assertEquals(GwtsMessageType.HEARTBEAT, decode(channel.readOutbound()).messageType());
    }
}
