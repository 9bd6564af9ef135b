package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * The connection flow's machine, with what the flow learns on the way.
 */
public class ConnectionFlowContext extends StateMachine {

    public JustinException error;
    public String lockVersion;

    /**
     * Clears what an earlier run learned; call this before reusing the machine.
     */
    public void reset() {
        error = null;
        lockVersion = null;
    }
}
