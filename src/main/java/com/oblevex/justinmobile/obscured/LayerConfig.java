package com.oblevex.justinmobile.obscured;

public class LayerConfig {

    /**
     * What the layers of a protocol stack are given.
     */
    public static class Params {
        /**
         * Both fields are final, so a layer gets them only once, when it is built.
         */
        public final KeyProvider keyProvider;
        public final ErrorCodeSetter errorCodeSetter;

        public Params(KeyProvider keyProvider, ErrorCodeSetter errorCodeSetter) {
            this.keyProvider = keyProvider;
            this.errorCodeSetter = errorCodeSetter;
        }
    }
}
