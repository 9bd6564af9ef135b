/*
 * Implements an ISO 7816-4 style command layer that sits in front of an ApplicationLayer. It
 * parses each incoming C-APDU, joins the chunks of a chained request into one request, and hands
 * the complete request to transport.process. Long responses are cut into Le-sized slices, with 61
 * xx status words so the reader fetches the rest with later commands. transceive drives a
 * four-state machine (SELECTED, MULTI_RECV, PROCESS, MULTI_SEND), and the fields
 * multiRequestBuffer, requestData, expectedLength and pendingResponse carry data from one call to
 * the next. A validation or event error cleans up the transport, resets this layer and answers 6F
 * 00.
 */
package com.oblevex.justinmobile.obscured;

public class Iso7816Layer implements CommandLayer {
    private Logger log = LoggerFactory.getLogger(Iso7816Layer.class);

    private static final int UNSIGNED_BYTE_MAX = 255;
    private static final byte ALL_ONES = (byte) 0xff;
    private static final byte ZERO = (byte) 0x00;

    /**
     * Maximum number of response bytes sent in a single exchange;
     * the rest is delivered through the ISO7816_Get_Response mechanism.
     */
    private static final int MAX_LE = 196;

    /**
     * The CLA byte that marks a chained MULTI_REQ packet.
     */
    private static final byte MULTI_REQ_CLA = 0x10;

    /**
     * The INS byte for MULTI_REQ request identification.
     */
    private static final byte MULTI_REQ_INS = (byte) 0xc2;

    /**
     * The ISO7816_GET_RESPONSE instruction code.
     */
    private static final byte GET_RESP_INS = (byte) 0xc0;

    /**
     * Holds the current ProtocolState. transceive reads it at the top of each loop pass to pick a
     * branch, and resetState and cleanUp force it back to SELECTED.
     */
    private StateMachine stateMachine;

    /**
     * Concatenation of all the C-APDU packets arrived previously
     * for multiexchange commands processing
     */
    private byte[] multiRequestBuffer;

    /**
     * Concatenation of all the pending R-APDU packets to be sent
     * for multiexchange response
     */
    private byte[] pendingResponse;

    /**
     * The current data to be sent to the upper-level application layer in a single request
     */
    private byte[] requestData;

    /**
     * The maximum data size expected for the response to the request (in simple or extended APDU's).
     */
    private int expectedLength = -1;


    /**
     * The upper layer that receives the assembled request in the PROCESS state and returns the raw
     * response bytes. cleanUp, reset and setTimeout are also forwarded to it.
     */
    public ApplicationLayer transport;

    private class StateMachine extends com.oblevex.justinmobile.obscured.StateMachine {
    }

    /**
     * initStateMachine must run before resetState, because resetState calls setState on the
     * machine it creates. The application layer is built from the same config between those two
     * steps.
     */
    public Iso7816Layer(LayerConfig.Params config) {
        log.debug("Initializing ISO-7816-4 layer");
        initStateMachine();
        transport = new ApplicationLayer(config);
        resetState();
        log.debug("ISO-7816-4 layer initialized");
    }

    private void initStateMachine() {
        // From SELECTED, a MULTI_REQ leads to MULTI_RECV and a simple request leads to PROCESS.
        // MULTI_RECV goes on to PROCESS when the final simple request arrives. On the path from
        // SELECTED, PROCESS returns to SELECTED when the response fits, or moves to MULTI_SEND
        // when data is left over; MULTI_SEND returns once the rest is sent. onDisconnected leads
        // back to SELECTED from the nested states.
        TransitionTable<StateMachine> builder =
                Flows.from(ProtocolState.SELECTED)
                        .transit(
                                Flows.on(ProtocolEvent.onMultiReq)
                                        .to(ProtocolState.MULTI_RECV)
                                        .chain(Flows.on(ProtocolEvent.onSimpleReq)
                                                .to(ProtocolState.PROCESS).chain(),
                                                Flows.on(ProtocolEvent.onDisconnected)
                                                        .to(ProtocolState.SELECTED).chain()),

                                Flows.on(ProtocolEvent.onSimpleReq)
                                        .to(ProtocolState.PROCESS)
                                        .chain(
                                                Flows.on(ProtocolEvent.onSimpleRsp)
                                                        .to(ProtocolState.SELECTED).chain(),
                                                Flows.on(ProtocolEvent.onMultiRsp)
                                                        .to(ProtocolState.MULTI_SEND)
                                                        .chain(Flows.on(ProtocolEvent.onSimpleRsp)
                                                                        .to(ProtocolState.SELECTED).chain(),
                                                                Flows.on(ProtocolEvent.onDisconnected)
                                                                        .to(ProtocolState.SELECTED).chain()),
                                                Flows.on(ProtocolEvent.onDisconnected)
                                                        .to(ProtocolState.SELECTED).chain())).executor(new SerialExecutor());

        // Create the state machine
        stateMachine = new StateMachine();
        builder.start(false, stateMachine);
    }

    /**
     * Handles one C-APDU and returns the R-APDU. The loop makes a second pass only after a
     * complete simple request: that branch fires onSimpleReq and breaks without setting
     * isSendingComplete. The next pass then sees PROCESS, re-parses the same data and calls the
     * application layer, all within this one call.
     */
    @Override
    public byte[] transceive(byte[] data) {
        boolean isSendingComplete = false;
        byte[] responseToSend = errorStatusBytes();

        while (!isSendingComplete) {
            ProtocolState state = (ProtocolState) stateMachine.getState();

            try {
                // The packet is parsed on every pass, including in PROCESS and MULTI_SEND, so a
                // malformed packet gets 6F 00 in any state. Those two states do not branch on the
                // type.
                CommandType commandType = parseCommandType(data);

                switch (state) {
                    case SELECTED:
                        log.debug("ISO-7816-4 layer (SELECTED), treating data: " + ByteUtils.bytesToHex(data));
                        switch (commandType) {
                            case SIMPLE_REQ:
                                log.debug("ISO-7816-4 layer (SELECTED), got SIMPLE_REQ");
                                // Le is the trailing byte; parseCommandType has already checked
                                // that the length equals Lc + 6, so a packet with Lc = 3 is 9
                                // bytes long and carries Le at index 8. An Le of 0 is rejected
                                // rather than read as 256. Values above MAX_LE are capped, so 0xFF
                                // becomes 196.
                                int le = (data[data.length - 1] & 0xff);

                                if (le < 1) {
                                    throw new Iso7816Exception("Invalid Le size!");
                                }

                                le = le < MAX_LE ? le : MAX_LE;

                                expectedLength = le;
                                // Only this request's data field is kept. PROCESS hands
                                // requestData to the application layer on the next loop pass.
                                requestData = extractData(data);
                                stateMachine.fire(ProtocolEvent.onSimpleReq);
                                break;

                            case GET_RESP:
                                log.debug("ISO-7816-4 layer (SELECTED), got GET_RESP");
                                throw new Iso7816Exception("Invalid command!");

                            case MULTI_REQ:
                                log.debug("ISO-7816-4 layer (SELECTED), got MULTI_REQ");
                                // A MULTI_REQ has no Le (its length is Lc + 5), so everything
                                // after the header is the chunk. It starts a fresh buffer and is
                                // acknowledged with 90 00 without reaching the application layer.
                                final int mlc = (data[4] & 0xff);
                                if (mlc < 1) {
                                    throw new Iso7816Exception("Invalid Lc size!");
                                }

                                multiRequestBuffer = new byte[mlc];
                                System.arraycopy(data, 5, multiRequestBuffer, 0, mlc);

                                responseToSend = successStatusBytes();
                                stateMachine.fire(ProtocolEvent.onMultiReq);
                                isSendingComplete = true;
                                break;
                        }
                        break;

                    case MULTI_RECV:
                        log.debug("ISO-7816-4 layer (MULTI_RECV), treating data: " + ByteUtils.bytesToHex(data));
                        switch (commandType) {
                            case SIMPLE_REQ:
                                log.debug("ISO-7816-4 layer (MULTI_WRITE), got MULTI_WRITE");
                                // The final chunk of a chained request arrives as an ordinary
                                // simple request. Its data is appended to the buffered chunks, and
                                // its Le, capped at MAX_LE, sets the slice size for the whole
                                // response. For example, two 200-byte MULTI_REQ chunks followed by
                                // a final Lc of 50 give a 450-byte request.
                                final int lc = (data[4] & 0xff);
                                int le = (data[data.length - 1] & 0xff);

                                if (lc < 1) {
                                    throw new Iso7816Exception("Invalid Lc size!");
                                }
                                if (le < 1) {
                                    throw new Iso7816Exception("Invalid Le size!");
                                }

                                le = le < MAX_LE ? le : MAX_LE;

                                expectedLength = le;

                                byte[] packet = new byte[multiRequestBuffer.length + lc];
                                System.arraycopy(multiRequestBuffer, 0, packet, 0, multiRequestBuffer.length);
                                System.arraycopy(data, 5, packet, multiRequestBuffer.length, lc);

                                requestData = packet;
                                // The buffer is dropped once it has been merged, so the next
                                // chained request that starts from SELECTED gets a new buffer.
                                multiRequestBuffer = null;

                                stateMachine.fire(ProtocolEvent.onSimpleReq);
                                break;

                            case GET_RESP:
                                log.debug("ISO-7816-4 layer (MULTI_RECV), got GET_RESP");
                                throw new Iso7816Exception("Invalid command!");

                            case MULTI_REQ:
                                log.debug("ISO-7816-4 layer (MULTI_REQ), got MULTI_REQ");
                                final int mlc = (data[4] & 0xff);
                                if (mlc < 1) {
                                    throw new Iso7816Exception("Invalid Lc size!");
                                }

                                // Each further chunk grows the buffer by copying it into a new
                                // array of the combined length. The state stays MULTI_RECV because
                                // no event is fired.
                                packet = new byte[multiRequestBuffer.length + mlc];
                                System.arraycopy(multiRequestBuffer, 0, packet, 0, multiRequestBuffer.length);
                                System.arraycopy(data, 5, packet, multiRequestBuffer.length, mlc);

                                responseToSend = successStatusBytes();
                                multiRequestBuffer = packet;
                                isSendingComplete = true;

                                break;
                        }
                        break;

                    case PROCESS:
                        log.debug("ISO-7816-4 layer (PROCESS), treating data: " + ByteUtils.bytesToHex(data));
                        // When the application layer's response exceeds expectedLength, it is
                        // split: the first expectedLength bytes go out with 61 xx and the rest is
                        // kept in pendingResponse. With Le capped at 196 and a 500-byte response,
                        // the reply is 196 bytes plus 61 FF (304 remaining, capped to 255),
                        // leaving 304 bytes pending.
                        byte[] response = transport.process(requestData);

                        if (response.length > expectedLength) {
                            byte[] finalResponse = new byte[expectedLength];
                            System.arraycopy(response, 0, finalResponse, 0, expectedLength);

                            pendingResponse = new byte[response.length - expectedLength];
                            System.arraycopy(response, expectedLength, pendingResponse, 0, response.length - expectedLength);

                            responseToSend = appendGetResponseStatus(finalResponse, response.length - expectedLength);

                            stateMachine.fire(ProtocolEvent.onMultiRsp);
                        } else {
                            // A response of at most expectedLength bytes, including an empty one,
                            // goes out whole with 90 00, and the machine returns to SELECTED.
                            responseToSend = appendSuccessStatus(response);

                            stateMachine.fire(ProtocolEvent.onSimpleRsp);
                        }

                        log.debug("ISO-7816-4 layer (PROCESS), responding data: " + ByteUtils.bytesToHex(responseToSend));
                        isSendingComplete = true;
                        break;

                    case MULTI_SEND:
                        log.debug("ISO-7816-4 layer (MULTI_SEND), treating data: " + ByteUtils.bytesToHex(data));

                        // Any well-formed command received here, not only GET RESPONSE, releases
                        // the next slice, and that command's own Le is not read. The slice size
                        // stays the expectedLength of the request that began the exchange.
                        // Continuing the example: 196 bytes plus 61 6C (108 left), then the last
                        // 108 bytes with 90 00, which returns the machine to SELECTED.
                        if (pendingResponse.length > expectedLength) {
                            byte[] finalResponse = new byte[expectedLength];
                            System.arraycopy(pendingResponse, 0, finalResponse, 0, expectedLength);

                            byte[] stillPendingResponse = new byte[pendingResponse.length - expectedLength];
                            System.arraycopy(pendingResponse, expectedLength, stillPendingResponse, 0, pendingResponse.length - expectedLength);

                            responseToSend = appendGetResponseStatus(finalResponse, pendingResponse.length - expectedLength);

                            pendingResponse = stillPendingResponse;
                        } else {
                            responseToSend = appendSuccessStatus(pendingResponse);
                            stateMachine.fire(ProtocolEvent.onSimpleRsp);
                        }

                        log.debug("ISO-7816-4 layer (MULTI_SEND), responding data: " + ByteUtils.bytesToHex(responseToSend));
                        isSendingComplete = true;
                        break;
                }
            } catch (InvalidEventException x) {
                // Both failure kinds end the exchange the same way. The application layer is
                // cleaned up, the chained buffer and pending response are dropped, the state
                // returns to SELECTED and the reader gets 6F 00.
                log.error("ISO-7816-4 layer, event logic violation: " + x.getLocalizedMessage());
                transport.cleanUp();
                resetState();
                responseToSend = errorStatusBytes();
                isSendingComplete = true;
            } catch (Iso7816Exception x) {
                log.error("ISO-7816-4 layer, runtime exception: " + x.getLocalizedMessage());
                transport.cleanUp();
                resetState();
                responseToSend = errorStatusBytes();
                isSendingComplete = true;
            }
        }

        return responseToSend;
    }

    private void resetState() {
        // requestData is not cleared here. PROCESS is reached only through onSimpleReq, and both
        // branches that fire it set requestData first.
        stateMachine.setState(ProtocolState.SELECTED);
        multiRequestBuffer = null;
        pendingResponse = null;
        expectedLength = -1;
    }

    @Override
    public void cleanUp() {
        // Unlike resetState, this leaves multiRequestBuffer, pendingResponse and expectedLength in
        // place. The next request handled in SELECTED replaces them.
        log.info("ISO-7816-4 layer, performing full-stack cleanUp");
        transport.cleanUp();
        stateMachine.setState(ProtocolState.SELECTED);
    }

    @Override
    public void reset() {
        // Only the application layer is reset; this layer's state and buffers stay as they are.
        transport.reset();
    }

    /**
     * Sets the timeout of the underlying application layer.
     *
     * @param timeout The timeout value.
     */
    @Override
    public void setTimeout(int timeout) {
        transport.setTimeout(timeout);
    }

    /**
     * Parses the data and determines what kind of command type it is.
     * <p>
     * Throws if data is not well-formed.
     *
     * @param data The C-APDU.
     * @return the command type if it is a command this layer can understand.
     */
    private CommandType parseCommandType(final byte[] data) {
        // Five bytes cover CLA, INS, P1, P2 and the length byte, which every branch below reads.
        if (data.length < 5) {
            throw new Iso7816Exception("Invalid ISO-7816-4 packet length");
        }

        final CommandType commandType;

        // CLA 00 carries either GET RESPONSE (INS C0, P1 and P2 zero, nonzero Le in byte 4) or a
        // simple request with any other INS. Any other CLA is accepted only as 10 with INS C2, a
        // MULTI_REQ.
        if (data[0] == ZERO) {
            if (data[1] == GET_RESP_INS) {
                if (data[2] != ZERO)
                    throw new Iso7816Exception("Invalid ISO-7816-4 GET_REST P1 byte");
                if (data[3] != ZERO)
                    throw new Iso7816Exception("Invalid ISO-7816-4 GET_REST P2 byte");
                if ((data[4] & 0xff) < 1)
                    throw new Iso7816Exception("Invalid ISO-7816-4 GET_REST Le byte");

                commandType = CommandType.GET_RESP;
            } else {
                final int lc = (data[4] & 0xff);
                if (lc < 1) {
                    throw new Iso7816Exception("Invalid ISO-7816-4 SIMPLE_REQ Lc byte");
                }
                // A simple request must be the header, Lc, Lc data bytes and one Le byte, so Lc =
                // 4 means exactly 10 bytes. An Lc of 0 never passes the check above.
                if (data.length != lc + 6)
                    throw new Iso7816Exception("Unknown ISO-7816-4 command");

                commandType = CommandType.SIMPLE_REQ;
            }
        } else {
            if (data[0] != MULTI_REQ_CLA)
                throw new Iso7816Exception("Invalid ISO-7816-4 packet");
            if (data[1] != MULTI_REQ_INS)
                throw new Iso7816Exception("Invalid ISO-7816-4 MULTI_REQ INS byte");
            if (data[2] != ZERO)
                throw new Iso7816Exception("Invalid ISO-7816-4 MULTI_REQ P1 byte");
            if (data[3] != ZERO)
                throw new Iso7816Exception("Invalid ISO-7816-4 MULTI_REQ P2 byte");

            final int lc = (data[4] & 0xff);
            if (lc < 1)
                throw new Iso7816Exception("Invalid ISO-7816-4 MULTI_REQ Lc byte");
            // A MULTI_REQ has no trailing Le, so its length is Lc + 5; Lc = 200 means exactly 205
            // bytes.
            if (data.length != lc + 5)
                throw new Iso7816Exception("Invalid ISO-7816-4 MULTI_REQ packet length");

            commandType = CommandType.MULTI_REQ;
        }

        return commandType;
    }

    private byte[] appendSuccessStatus(final byte[] response) {
        // The payload is copied into a new array two bytes longer, with 90 00 at the end. An empty
        // payload yields just the status word.
        byte[] status = new byte[]{(byte) 0x90, (byte) 0x00};
        byte[] result = new byte[response.length + status.length];
        System.arraycopy(response, 0, result, 0, response.length);
        System.arraycopy(status, 0, result, response.length, status.length);

        return result;
    }

    private byte[] appendGetResponseStatus(final byte[] response, final int remaining) {
        // SW2 tells how many bytes remain, capped at 255 because it is a single byte. With 304
        // remaining it reads FF; with 108 remaining it reads 6C.
        byte[] status = new byte[]{(byte) 0x61,
                (byte) (remaining > UNSIGNED_BYTE_MAX ? UNSIGNED_BYTE_MAX : remaining)};
        byte[] result = new byte[response.length + status.length];
        System.arraycopy(response, 0, result, 0, response.length);
        System.arraycopy(status, 0, result, response.length, status.length);

        return result;
    }

    private byte[] successStatusBytes() {
        return new byte[]{(byte) 0x90, (byte) 0x00};
    }

    private byte[] errorStatusBytes() {
        return new byte[]{(byte) 0x6f, (byte) 0x00};
    }

    /**
     * Unlike the other status helpers this one is static, so it can be called without a layer
     * instance.
     */
    static public byte[] faultStatusBytes() {
        return new byte[]{(byte) 0x66, (byte) 0x00};
    }

    private byte[] extractData(byte[] data) {
        // extractData is called only for a simple request in SELECTED, where parseCommandType's
        // length check has already ensured that both tests pass.
        if (data.length < 6) {
            throw new Iso7816Exception("Trying to extract data but it's not long enough to have data!");
        }

        // Lc is read unsigned, as parseCommandType reads it, so simple requests carry up to 255
        // data bytes.
        final int lc = data[4] & 0xff;

        if (lc < 1) {
            throw new Iso7816Exception("Trying to extract data but size is invalid!");
        }

        // Copies the Lc bytes that start at index 5 and leaves out the trailing Le byte.
        byte[] result = new byte[lc];
        System.arraycopy(data, 5, result, 0, lc);
        return result;
    }

    /**
     * SELECTED is idle, MULTI_RECV collects request chunks, PROCESS calls the application layer,
     * and MULTI_SEND hands out the pending response in slices.
     */
    private enum ProtocolState implements State {
        SELECTED,
        MULTI_RECV,
        PROCESS,
        MULTI_SEND
    }

    private enum ProtocolEvent implements Event {
        onDisconnected,
        onSelect,
        onMultiReq,
        onSimpleReq,
        onMultiRsp,
        onSimpleRsp
    }

    /**
     * The kinds of C-APDU that parseCommandType recognises. The final chunk of a chained request
     * is classed as a SIMPLE_REQ.
     */
    private enum CommandType {
        GET_RESP,
        SIMPLE_REQ,
        MULTI_REQ
    }
}
