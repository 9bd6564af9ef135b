/*
 * Reads single bits of one status byte. Bit 0 selects REMOTE over NEAR, bit 1 marks the peripheral
 * as connectable, bit 2 signals messages, and bits 4 and 5 together give one of four RF3 states.
 */
package com.oblevex.justinmobile.obscured;

/**
 * Class that parses the status byte of the manufacturer specific data and provides methods to determine the current peripheral state
 */

public class StatusFlags {
    private byte flags;

    public StatusFlags(byte flags) {
        this.flags = flags;
    }

    public ProximityState getProximity() {
        return BitUtils.isBitSet(flags, 0) ? ProximityState.REMOTE : ProximityState.NEAR;
    }

    public Rf3State getRf3State() {
        // Bits 4 and 5 both set give RF3_LOST, bit 4 alone gives RF3_INI, and neither gives
        // RF3_OFF. The one remaining case, bit 5 alone, gives RF3_LINK.
        return (BitUtils.isBitSet(flags, 4) && BitUtils.isBitSet(flags, 5)) ? Rf3State.RF3_LOST : (BitUtils.isBitSet(flags, 4) && !BitUtils.isBitSet(flags, 5)) ? Rf3State.RF3_INI : (!BitUtils.isBitSet(flags, 4) && !BitUtils.isBitSet(flags, 5)) ? Rf3State.RF3_OFF : Rf3State.RF3_LINK;
    }

    public MessageState getMessageState() {
        return BitUtils.isBitSet(flags, 2) ? MessageState.WITH_MESSAGES : MessageState.NO_MESSAGES;
    }

    public boolean isConnectable() {
        return BitUtils.isBitSet(flags, 1);
    }


    public enum Rf3State {
        RF3_OFF,            //00
        RF3_INI,            //01
        RF3_LINK,            //10
        RF3_LOST            //11
    }

    public enum ProximityState {
        NEAR,
        REMOTE
    }

    public enum MessageState {
        NO_MESSAGES,
        WITH_MESSAGES
    }
}
