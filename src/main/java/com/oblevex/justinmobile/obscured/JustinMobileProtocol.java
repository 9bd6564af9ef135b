/*
 * Implements a byte-command protocol where the first byte of each packet selects OPEN, CLOSE, READ
 * TAG or WRITE TAG, and the reply always begins with a one-byte result code. A two-state machine
 * (READY, CONNECTED) decides which commands are accepted. OPEN moves the stack to CONNECTED and
 * CLOSE moves it back. OPEN carries an 8-byte seed, which is extended with a CRC16, Base64-encoded
 * and handed to the KeyProvider to select the MobileKey and the read/write flag that later reads
 * and writes consult. For transports other than OpenCommandTransport, the constructor triggers
 * onOpen itself and fetches the key directly. Writes aimed at the ID_10 and ID_11 entries are
 * routed into audit routines that rewrite the ID_11 tag instead of storing the payload as given.
 */
package com.oblevex.justinmobile.obscured;

import android.util.Pair;

import com.oblevex.justinmobile.sdk.model.MobileKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one session's key, its read/write flag and the state handler; processPacket is the public
 * entry point that ties them together, and every command except OPEN throws ProtocolStackException
 * when no key is held.
 */
public class JustinMobileProtocol {

    /**
     * An OPEN packet must be exactly 1 + 8 = 9 bytes, and the session string is built from these 8
     * seed bytes plus 2 checksum bytes, 10 bytes in all.
     */
    private final static int SEED_LENGTH = 8;
    /**
     * Tag bytes are compared against packet[0] in parseCommand and again in each validator.
     */
    private final static byte OPEN_TAG = 0x00;
    @Deprecated
    private final static byte CLOSE_TAG = 0x01;
    private final static byte READ_TAG = 0x02;
    private final static byte WRITE_TAG = 0x03;
    /**
     * Result bytes become the first byte of every response through ResultCode.getCode.
     */
    private final static byte SUCCESS_CODE = 0x00;
    private final static byte GENERIC_ERROR_CODE = 0x01;
    private final static byte NOT_FOUND_CODE = 0x02;
    private Logger logger = LoggerFactory.getLogger(JustinMobileProtocol.class);
    private TransitionTable<StateHandler> stateMachine;
    private KeyProvider keyProvider;
    private Transport transport;
    /**
     * Stays null until processOpen selects a key or the constructor fetches one; processOpen can
     * reset it to null when selection throws.
     */
    private MobileKey key;
    /**
     * Starts false and stays false if the constructor's getKey fails. While false, putTagData
     * still accepts writes whose entry key is ID_11 or whose destination is ID_10, but answers
     * NOT_FOUND for every other tag.
     */
    private boolean rwEnabled;

    /**
     * transport and keyProvider must be assigned before initStateMachine runs, because it reads
     * both of them.
     */
    public JustinMobileProtocol(Transport transport, KeyProvider keyProvider) {
        logger.debug("Initializing JustIN Mobile Protocol layer");

        this.transport = transport;
        this.keyProvider = keyProvider;
        initStateMachine();

        logger.debug("JustIN Mobile Protocol layer initialized");
    }

    /**
     * Holds the current StackState that processPacket switches on, and is the target passed to
     * every fire call.
     */
    private StateHandler stateHandler;

    private void initStateMachine() {
        // READY moves to CONNECTED on onOpen, and that state chains back to READY on onClose;
        // transitions run on a SerialExecutor.
        stateMachine = Flows.from(StackState.READY)
                .transit(
                        Flows.on(StackEvent.onOpen)
                                .to(StackState.CONNECTED)
                                .chain(Flows.on(StackEvent.onClose)
                                        .to(StackState.READY)
                                        .chain())
                )
                .executor(new SerialExecutor());

        stateHandler = new StateHandler();
        // The machine is started before the transport check below, so the immediate onOpen trigger
        // has a running machine to act on.
        stateMachine.start(false, stateHandler);

        if (!(transport instanceof OpenCommandTransport)) {
            // Other transports don't wait for the OPEN command, onOpen is triggered right away
            stateHandler.safeTrigger(StackEvent.onOpen);

            try {
                // rwEnabled becomes true only after getKey returns; if getKey throws, key is null
                // and later commands raise ProtocolStackException.
                key = keyProvider.getKey();
                rwEnabled = true;
            } catch (Exception ex) {
                logger.debug("Failed retrieving Key: " + ex.getLocalizedMessage());
                key = null;
            }

        }
    }

    /**
     * Routes a packet by state and command, and returns the encoded reply. inSession is passed
     * through to the read and write permission checks. For example, {0x02, 0x05} while CONNECTED
     * reads tag 5 and replies {0x00, value...} on success.
     */
    public byte[] processPacket(byte[] packet, boolean inSession) {
        logger.debug("JustIN Mobile Protocol layer, " + "identifying command for packet: "
                + ByteUtils.bytesToHex(packet));

        // Parsing happens outside the try, so an empty, null or unknown-tag packet throws
        // ProtocolStackException directly, whatever the state.
        Command command = parseCommand(packet);

        try {

            switch ((StackState) stateHandler.getState()) {
                case READY:
                    if (command == Command.Open) {
                        logger.debug("JustIN Mobile Protocol layer, treating OPEN command: "
                                + ByteUtils.bytesToHex(packet));

                        // onOpen is fired below whatever this result is, so even a rejected or
                        // unmatched OPEN leaves the stack CONNECTED.
                        ResultCode resultCode = validateOpen(packet);
                        byte[] response;
                        if (resultCode == ResultCode.SUCCESS) {
                            response = encodeOpenResult(processOpen(packet));
                        } else {
                            // With a non-SUCCESS code, encodeResponse ignores the payload, so this
                            // reply is the single result byte.
                            response = encodeResponse(new Pair<>(resultCode, new byte[0]));
                        }
                        logger.debug("JustIN Mobile Protocol layer, responding to OPEN command: "
                                + ByteUtils.bytesToHex(response));

                        stateMachine.fire(StackEvent.onOpen, stateHandler);
                        return response;

                    } else {
                        logger.debug(
                                "JustIN Mobile Protocol layer, received something aside from OPEN when READY");
                        // Anything other than OPEN while READY gets a one-byte GENERIC_ERROR, and
                        // the state does not change.
                        return encodeOpenResult(ResultCode.GENERIC_ERROR);
                    }
                case CONNECTED:
                    switch (command) {
                        case Open:
                            // A second OPEN while CONNECTED is refused without any transition.
                            return encodeOpenResult(ResultCode.GENERIC_ERROR);
                        case Close:
                            logger.debug(
                                    "JustIN Mobile Protocol layer, treating CLOSE command: "
                                            + ByteUtils.bytesToHex(packet));

                            // onClose fires after any result here, returning the stack to READY.
                            // If processClose throws because no key is held, the exception escapes
                            // before the fire, and the state stays CONNECTED.
                            ResultCode resultCode = validateClose(packet);
                            byte[] response;
                            if (resultCode == ResultCode.SUCCESS) {
                                response = encodeCloseResult(processClose(packet));
                            } else {
                                response = encodeCloseResult(resultCode);
                            }
                            logger.debug("JustIN Mobile Protocol layer, responding to CLOSE command: "
                                    + ByteUtils.bytesToHex(response));

                            stateMachine.fire(StackEvent.onClose, stateHandler);
                            return response;
                        case ReadTag:
                            logger.debug(
                                    "JustIN Mobile Protocol layer, treating READ TAG command: "
                                            + ByteUtils.bytesToHex(packet));

                            // READ TAG never changes state; on success the reply is the result
                            // byte followed by the tag's value.
                            ResultCode readTagValidationResult = validateReadTag(packet);
                            byte[] result;
                            if (readTagValidationResult == ResultCode.SUCCESS) {
                                result = encodeResponse(readTagData(packet, inSession));
                            } else {
                                result = encodeResponse(new Pair<>(readTagValidationResult, new byte[0]));
                            }

                            logger.debug("JustIN Mobile Protocol layer, responding to READ TAG command: "
                                    + ByteUtils.bytesToHex(result));

                            return result;
                        case WriteTag:
                            logger.debug(
                                    "JustIN Mobile Protocol layer, treating WRITE TAG command: "
                                            + ByteUtils.bytesToHex(packet));

                            // WRITE TAG never changes state, and the reply is only the result
                            // byte.
                            ResultCode writeValidationResult = validateWriteTag(packet);
                            byte[] writeResponse;
                            if (writeValidationResult == ResultCode.SUCCESS) {
                                writeResponse = encodeResult(writeTagData(packet, inSession));
                            } else {
                                writeResponse = encodeResult(writeValidationResult);
                            }
                            logger.debug("JustIN Mobile Protocol layer, responding to WRITE TAG command: "
                                    + ByteUtils.bytesToHex(writeResponse));

                            return writeResponse;
                    }
            }

        } catch (InvalidEventException ex) {
            logger.error("Invalid event, logic violation: " + ex.getLocalizedMessage());
            throw new ProtocolStackException(ex.getLocalizedMessage());
        }

        // Reached only when the current state matches neither case above.
        throw new ProtocolStackException("Unrecognized JustIN Mobile Protocol Stack status");
    }

    /**
     * Only the first byte is inspected; lengths are left to the validators. For example, {0x03}
     * parses as WriteTag, but validateWriteTag then rejects it for being shorter than 2 bytes.
     */
    private Command parseCommand(byte[] packet) {
        if (packet == null || packet.length < 1) {
            throw new ProtocolStackException("Invalid JustIN Mobile Protocol Command size");
        }

        switch (packet[0]) {
            case OPEN_TAG:
                logger.debug(
                        "JustIN Mobile Protocol layer, identified command OPEN for packet: "
                                + ByteUtils.bytesToHex(packet));
                return Command.Open;
            case CLOSE_TAG:
                logger.debug(
                        "JustIN Mobile Protocol layer, identified command CLOSE for packet: "
                                + ByteUtils.bytesToHex(packet));
                return Command.Close;
            case READ_TAG:
                logger.debug(
                        "JustIN Mobile Protocol layer, identified command READ TAG for packet: "
                                + ByteUtils.bytesToHex(packet));
                return Command.ReadTag;
            case WRITE_TAG:
                logger.debug(
                        "JustIN Mobile Protocol layer, identified command WRITE TAG for packet: "
                                + ByteUtils.bytesToHex(packet));
                return Command.WriteTag;
        }

        throw new ProtocolStackException("Invalid JustIN Mobile Protocol Command Tag");
    }

    private enum Command {
        Open,
        Close,
        ReadTag,
        WriteTag
    }

    /**
     * Each constant carries the byte written as the first byte of a response: SUCCESS 0x00,
     * GENERIC_ERROR 0x01, NOT_FOUND 0x02.
     */
    private enum ResultCode {
        SUCCESS(SUCCESS_CODE),
        GENERIC_ERROR(GENERIC_ERROR_CODE),
        NOT_FOUND(NOT_FOUND_CODE);

        private byte code;

        private ResultCode(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * Returns the value of the key's ID_2 entry; throws when no key is held or that entry is
     * absent.
     */
    protected byte[] getSessionKey() {
        if (key != null) {
            return readSessionKey();
        } else {
            throw new ProtocolStackException("No key selected, cannot provide kN");
        }
    }

    /**
     * A READ TAG must be exactly two bytes, the command byte and one tag id byte. {0x02, 0x07}
     * passes, while {0x02} and {0x02, 0x07, 0x00} give GENERIC_ERROR.
     */
    private ResultCode validateReadTag(byte[] packet) {
        ResultCode result;

        if (packet == null) {
            logger.debug("Invalid READ TAG is null");
            result = ResultCode.GENERIC_ERROR;

        } else if (packet.length != 2) {
            logger.debug("Invalid READ TAG size");
            result = ResultCode.GENERIC_ERROR;

        } else if (packet[0] != READ_TAG) {
            logger.debug("Invalid READ TAG Command value");
            result = ResultCode.GENERIC_ERROR;

        } else {
            result = ResultCode.SUCCESS;
        }

        return result;
    }

    private Pair<ResultCode, byte[]> readTagData(byte[] packet, boolean inSession) {
        if (key != null) {
            // The single id byte from packet[1] is wrapped in a one-byte FileId used to look up
            // the key entry.
            FileId requestedTagId = new FileId(new byte[]{packet[1]});

            return getTagData(requestedTagId, inSession);
        } else {
            throw new ProtocolStackException("No key is present or requested tag is not valid");
        }
    }

    /**
     * On SUCCESS, the code byte and payload are concatenated; otherwise only the code is returned,
     * so the null payloads from getTagData failures are never read. For example, (SUCCESS, {0xAA,
     * 0xBB}) gives {0x00, 0xAA, 0xBB}, and (NOT_FOUND, null) gives {0x02}.
     */
    private byte[] encodeResponse(Pair<ResultCode, byte[]> result) {
        byte[] encodedValue = new byte[]{result.first.getCode()};

        if (result.first == ResultCode.SUCCESS) {
            final byte[] header = encodedValue;

            encodedValue = new byte[result.second.length + encodedValue.length];
            System.arraycopy(header, 0,
                    encodedValue, 0, header.length);
            System.arraycopy(result.second, 0,
                    encodedValue, header.length, result.second.length);
        }

        return encodedValue;
    }

    /**
     * Needs at least the command byte and a tag id; any bytes after index 1 are the payload, which
     * may be empty, as in {0x03, 0x04}.
     */
    private ResultCode validateWriteTag(byte[] packet) {
        ResultCode result;

        if (packet == null) {
            logger.debug("Invalid WRITE TAG is null");
            result = ResultCode.GENERIC_ERROR;

        } else if (packet.length < 2) {
            logger.debug("Invalid WRITE TAG size");
            result = ResultCode.GENERIC_ERROR;

        } else if (packet[0] != WRITE_TAG) {
            logger.debug("Invalid WRITE TAG Command value");
            result = ResultCode.GENERIC_ERROR;

        } else {
            result = ResultCode.SUCCESS;
        }

        return result;
    }

    private ResultCode writeTagData(byte[] packet, boolean inSession) {
        if (key != null) {
            FileId destTagId = new FileId(new byte[]{packet[1]});

            // Strips the command and tag id bytes; a 5-byte packet stores 3 bytes.
            byte[] bytesToStore = new byte[packet.length - 2];
            System.arraycopy(packet, 2, bytesToStore, 0, packet.length - 2);

            return putTagData(destTagId, bytesToStore, inSession);
        } else {
            throw new ProtocolStackException("No key is present or requested tag is not valid");
        }
    }

    private byte[] encodeResult(ResultCode result) {
        // No payload is expected back
        return new byte[]{result.getCode()};
    }

    /**
     * Exactly two bytes are required, so after validation processClose always finds the op result
     * at packet[1].
     */
    private ResultCode validateClose(byte[] packet) {
        ResultCode result;

        if (packet == null) {
            logger.debug("Invalid CLOSE is null");
            result = ResultCode.GENERIC_ERROR;

        } else if (packet.length != 2) {
            logger.debug("Invalid CLOSE size");
            result = ResultCode.GENERIC_ERROR;

        } else if (packet[0] != CLOSE_TAG) {
            logger.debug("Invalid CLOSE Command value");
            result = ResultCode.GENERIC_ERROR;

        } else {
            result = ResultCode.SUCCESS;
        }

        return result;
    }

    /**
     * The second byte is written as the op result into the first byte of the ID_11 tag.
     * updateOpResult logs its own failures, so CLOSE still reports SUCCESS when that update fails.
     */
    private ResultCode processClose(byte[] packet) {
        if (key != null) {
            ResultCode result = ResultCode.SUCCESS;

            if (packet.length > 1) { // Packet includes the op result at [1]
                byte opResult = packet[1];

                updateOpResult(opResult);
            }

            return result;
        } else {
            throw new ProtocolStackException("No key is present");
        }
    }

    private byte[] encodeCloseResult(ResultCode result) {
        return new byte[]{result.getCode()};
    }

    /**
     * Exactly 9 bytes are required: the OPEN tag followed by the 8 seed bytes.
     */
    private ResultCode validateOpen(byte[] packet) {
        ResultCode result;

        if (packet == null) {
            logger.debug("Invalid OPEN is null");
            result = ResultCode.GENERIC_ERROR;

        } else if (packet.length != 1 + SEED_LENGTH) {
            logger.debug("Invalid OPEN size");
            result = ResultCode.GENERIC_ERROR;

        } else if (packet[0] != OPEN_TAG) {
            logger.debug("Invalid OPEN Command value");
            result = ResultCode.GENERIC_ERROR;

        } else {
            result = ResultCode.SUCCESS;
        }

        return result;
    }

    /**
     * Builds a 10-byte session from the 8 seed bytes plus the first and last bytes of the seed's
     * CRC16, Base64-encodes it, and asks the KeyProvider to select the key.
     */
    private ResultCode processOpen(byte[] packet) {
        byte[] seed = new byte[SEED_LENGTH];
        System.arraycopy(packet, 1, seed, 0, SEED_LENGTH);

        byte[] crc16 = Crc16.checksum(seed);

        byte[] fullSession = new byte[SEED_LENGTH + 2];
        System.arraycopy(seed, 0,
                fullSession, 0, seed.length);
        fullSession[SEED_LENGTH] = crc16[0];
        fullSession[SEED_LENGTH + 1] = crc16[crc16.length - 1];

        String base64Session = Base64Codec.encode(fullSession);
        ResultCode result;

        try {
            // Both pair fields must be non-null. When either is null, key keeps its previous value
            // and NOT_FOUND is returned. A thrown exception, including a null pair, clears key and
            // also returns NOT_FOUND.
            Pair<MobileKey, Boolean> data = keyProvider.selectKey(base64Session);

            if (data.first != null && data.second != null) {
                key = data.first;
                rwEnabled = data.second;
                result = ResultCode.SUCCESS;
            } else {
                logger.error("Failed processing OPEN Command: Invalid key retrieved");
                result = ResultCode.NOT_FOUND;
            }

        } catch (Exception ex) {
            logger.debug("Failed processing OPEN Command: " + ex.getLocalizedMessage());
            key = null;
            result = ResultCode.NOT_FOUND;
        }

        return result;
    }

    /**
     * Always a single byte; OPEN replies carry no payload.
     */
    private byte[] encodeOpenResult(ResultCode result) {
        byte[] res = new byte[1];

        res[0] = result.code;

        return res;
    }

    /**
     * Looks up the ID_2 entry and returns its value, throwing when the key or the entry is
     * missing.
     */
    private byte[] readSessionKey() {
        FileId id = new FileId(FileId.ID_2);

        if (key != null && key.getKeyTag(id) != null) {
            return key.getKeyTag(id).getValue();
        } else {
            throw new ProtocolStackException("Key wasn't initialized");
        }
    }

    /**
     * Checks run in this order: a missing entry gives NOT_FOUND; a secure entry returns its value
     * with no permission check; an entry without READABLE gives NOT_FOUND; being in a session or
     * having READ_WITHOUT_SECURITY returns the value; anything else gives GENERIC_ERROR.
     */
    private Pair<ResultCode, byte[]> getTagData(FileId requestedTagId, boolean inSession) {
        if (key != null) {
            logger.debug("JustIN Mobile Protocol layer (getTagData)");
            AccessEntry tagEntry = key.getKeyTag(requestedTagId);
            Pair<ResultCode, byte[]> result;

            if (tagEntry == null) {
                logger.debug("JustIN Mobile Protocol layer (getTagData): Tag doesn't exist in key");
                result = new Pair<>(ResultCode.NOT_FOUND, null);
            } else if (tagEntry.isSecure()) {
                logger.debug("JustIN Mobile Protocol layer (getTagData - "
                        + ByteUtils.bytesToHex(tagEntry.getKey().value)
                        + "): Sending " + tagEntry.getValueHex());
                result = new Pair<>(ResultCode.SUCCESS, tagEntry.getValue());
            } else if (!tagEntry.getPermissions().contains(
                    AccessEntry.Permission.READABLE)) {
                logger.debug("JustIN Mobile Protocol layer (getTagData - "
                        + ByteUtils.bytesToHex(tagEntry.getKey().value)
                        + "): Tag not readable");
                result = new Pair<>(ResultCode.NOT_FOUND, null);
            } else if ((inSession
                    || tagEntry.getPermissions().contains(AccessEntry.Permission.READ_WITHOUT_SECURITY))) {
                logger.debug("JustIN Mobile Protocol layer (getTagData - "
                        + ByteUtils.bytesToHex(tagEntry.getKey().value)
                        + "): Sending " + tagEntry.getValueHex());
                result = new Pair<>(ResultCode.SUCCESS, tagEntry.getValue());
            } else {
                logger.debug("JustIN Mobile Protocol layer (getTagData - "
                        + ByteUtils.bytesToHex(tagEntry.getKey().value)
                        + "): READ_WITHOUT_SECURITY flag missing while not in a session");
                result = new Pair<>(ResultCode.GENERIC_ERROR, null);
            }

            return result;
        } else {
            throw new ProtocolStackException("Key wasn't initialized");
        }
    }

    /**
     * Checks run in this order: a missing entry gives NOT_FOUND, a secure entry gives
     * GENERIC_ERROR, and an entry without WRITABLE gives NOT_FOUND. Outside a session, an entry
     * without WRITE_WITHOUT_SECURITY gives GENERIC_ERROR. Only after these checks is the payload
     * routed to the audit routines or stored.
     */
    private ResultCode putTagData(FileId destTagId, byte[] bytesToStore, boolean inSession) {
        if (key != null) {
            logger.debug("JustIN Mobile Protocol layer (writeTagData)");
            AccessEntry tagEntry = key.getKeyTag(destTagId);
            ResultCode result;

            if (tagEntry == null) {
                logger.debug("JustIN Mobile Protocol layer (writeTagData): Invalid tagNum code");
                result = ResultCode.NOT_FOUND;
            } else if (tagEntry.isSecure()) {
                logger.debug("JustIN Mobile Protocol layer (writeTagData - "
                        + ByteUtils.bytesToHex(tagEntry.getKey().value)
                        + "): Forbidden");
                result = ResultCode.GENERIC_ERROR;
            } else if (!tagEntry.getPermissions().contains(
                    AccessEntry.Permission.WRITABLE)) {
                logger.debug("JustIN Mobile Protocol layer (writeTagData - "
                        + ByteUtils.bytesToHex(tagEntry.getKey().value)
                        + "): Tag not writable");
                result = ResultCode.NOT_FOUND;
            } else if ((inSession
                    || tagEntry.getPermissions().contains(AccessEntry.Permission.WRITE_WITHOUT_SECURITY))) {

                // An ID_11 entry goes straight to updateAudit before the rwEnabled check, so audit
                // writes succeed even when read/write is disabled.
                if (tagEntry.getKey().equals(new FileId(FileId.ID_11))) {
                    updateAudit(bytesToStore);

                    result = ResultCode.SUCCESS;
                } else {
                    // With rwEnabled false, only a destination of ID_10 gets past this check.
                    if (rwEnabled
                            || destTagId.equals(new FileId(FileId.ID_10))) {
                        logger.debug("JustIN Mobile Protocol layer (writeTagData - "
                                + ByteUtils.bytesToHex(tagEntry.getKey().value)
                                + "): Got " + ByteUtils.bytesToHex(bytesToStore));
                        if (tagEntry.getKey().equals(new FileId(FileId.ID_10))) {
                            // updateLegacyAudit throws ProtocolStackException unless the payload
                            // is exactly 29 bytes, and that exception escapes processPacket.
                            updateLegacyAudit(bytesToStore);
                        } else if (tagEntry.getKey().equals(new FileId(FileId.ID_11))) {
                            updateAudit(bytesToStore);
                        } else {
                            // Ordinary tags store the payload as given, and the updated entry is
                            // written back into the key.
                            tagEntry.setValue(bytesToStore);
                            key.updateKeyTag(tagEntry);
                        }
                        result = ResultCode.SUCCESS;
                    } else {
                        logger.debug("JustIN Mobile Protocol layer (writeTagData - "
                                + ByteUtils.bytesToHex(tagEntry.getKey().value)
                                + "): R/W operation not enabled");
                        result = ResultCode.NOT_FOUND;
                    }
                }
            } else {
                logger.debug("JustIN Mobile Protocol layer (writeTagData - "
                        + ByteUtils.bytesToHex(tagEntry.getKey().value)
                        + "): WRITE_WITHOUT_SECURITY flag missing while not in a session");
                result = ResultCode.GENERIC_ERROR;
            }

            return result;
        } else {
            throw new ProtocolStackException("Key wasn't retrieved on initialization");
        }
    }

    /**
     * Overwrites only the first byte of the ID_11 value and keeps the rest; an empty or null value
     * becomes the single op result byte. For example, {0x00, 0x11, 0x22} with 0x05 becomes {0x05,
     * 0x11, 0x22}. Errors such as a missing ID_11 entry are logged and not rethrown.
     */
    private void updateOpResult(byte opResult) {
        if (key != null) {
            try {
                AccessEntry auditTag = key.getKeyTag(new FileId(FileId.ID_11));
                byte[] auditValue = auditTag.getValue();

                if (auditValue == null || auditValue.length == 0) {
                    auditTag.setValue(new byte[]{opResult});
                } else {
                    auditValue[0] = opResult;
                    auditTag.setValue(auditValue);
                }

                key.updateKeyTag(auditTag);

                logger.debug("JustIN Mobile Protocol layer, updateOpResult set as " + opResult);
            } catch (Exception ex) {
                logger.error("JustIN Mobile Protocol layer,"
                        + "updateOpResult: " + ex.getLocalizedMessage());
            }
        } else {
            throw new ProtocolStackException("Key wasn't retrieved on initialization");
        }
    }

    /**
     * Splits a 29-byte payload into bytes 0 to 12, tagged 2, and bytes 13 to 28, tagged 1. It
     * encodes both entries, prepends the existing first byte of the ID_11 value (or 0x00 when that
     * value is empty), and stores the result in ID_11, so an op result set by CLOSE survives
     * legacy writes.
     */
    private void updateLegacyAudit(byte[] bytes) {
        if (key != null) {
            if (bytes != null && bytes.length == 29) {
                try {
                    AccessEntry auditTag = key.getKeyTag(new FileId(FileId.ID_11));
                    byte[] auditValue = auditTag.getValue();
                    byte[] openAuditBytes = new byte[13];
                    System.arraycopy(bytes, 0,
                            openAuditBytes, 0, openAuditBytes.length);
                    TaggedValue lowerValue = new TaggedValue(2, openAuditBytes);
                    byte[] lockAuditBytes = new byte[16];
                    System.arraycopy(bytes, 13,
                            lockAuditBytes, 0, lockAuditBytes.length);
                    TaggedValue higherValue = new TaggedValue(1, lockAuditBytes);

                    List<TaggedValue> auditEntries = new ArrayList<>();

                    auditEntries.add(lowerValue);
                    auditEntries.add(higherValue);

                    Byte opResult;
                    // Keeps the op result slot at index 0; an empty audit value falls back to
                    // 0x00.
                    if (auditValue.length > 0) {
                        opResult = auditValue[0];
                    } else {
                        opResult = 0x00;
                    }

                    auditTag.setValue(
                            new PacketData(ByteUtils.prepend(opResult,
                                    new TaggedValueEncoder().encode(auditEntries))).getRawBytes());

                    key.updateKeyTag(auditTag);
                } catch (Exception ex) {
                    logger.error("JustIN Mobile Protocol layer, updateAudit: " +
                            ex.getLocalizedMessage());
                }
            } else {
                throw new ProtocolStackException("Invalid legacy audit size");
            }
        } else {
            throw new ProtocolStackException("Key wasn't retrieved on initialization");
        }
    }

    /**
     * Replaces the whole ID_11 value with the payload passed through PacketData. An empty payload,
     * which validateWriteTag allows, throws ProtocolStackException out of processPacket, while
     * failures inside the try are only logged.
     */
    private void updateAudit(byte[] bytes) {
        if (key != null) {
            if (bytes != null && bytes.length >= 1) {
                try {
                    AccessEntry auditTag = key.getKeyTag(new FileId(FileId.ID_11));

                    auditTag.setValue(new PacketData(bytes).getRawBytes());

                    key.updateKeyTag(auditTag);
                } catch (Exception ex) {
                    logger.error("JustIN Mobile Protocol layer, updateAudit: " +
                            ex.getLocalizedMessage());
                }
            } else {
                throw new ProtocolStackException("Invalid audit and opResult size");
            }
        } else {
            throw new ProtocolStackException("Key wasn't retrieved on initialization");
        }
    }

    /**
     * onOpen is fired when an OPEN arrives in READY, or at construction for transports other than
     * OpenCommandTransport; onClose is fired after each CLOSE.
     */
    private enum StackEvent implements Event {
        onOpen,
        onClose
    }

    /**
     * READY accepts only OPEN; CONNECTED accepts CLOSE, READ TAG and WRITE TAG and refuses OPEN.
     */
    private enum StackState implements State {
        READY,
        CONNECTED
    }

    /**
     * Adds nothing to StateMachine; this instance carries the state that processPacket reads
     * through getState.
     */
    private class StateHandler extends StateMachine {
    }
}
