package com.oblevex.justinmobile.obscured;

/**
 * Code bound to a state's enter or leave, or to an event, run with the machine as its context.
 */
public interface FlowHandler<C> {

    /**
     * Declared to throw Exception, so handlers need not wrap checked exceptions.
     */
    void handle(C context) throws Exception;
}
