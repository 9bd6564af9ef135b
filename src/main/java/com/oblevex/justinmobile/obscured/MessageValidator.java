/*
 * Checks a payload against a PatternBuilder. setValidator must be called before validate, which
 * turns the payload into hex and reports a match or a failure in a ValidationResult.
 */
package com.oblevex.justinmobile.obscured;

public class MessageValidator {

    protected PatternBuilder validator;

    protected Payload message;


    public MessageValidator(Payload message) {
        super();
        this.message = message;
    }


    public void setValidator(PatternBuilder validator) {
        this.validator = validator;
    }


    public Payload getMessage() {
        return this.message;
    }


    public String getMessageHex() {
        return ByteUtils.bytesToHex(this.message.getBytes());
    }


    public ValidationResult validate() {
        ValidationResult result = new ValidationResult();
        if (validator == null) {
            // Without a validator set, validate throws instead of returning a result.
            throw new UnsupportedOperationException("validate");
        } else {
            // The cast means the message must be a ByteArrayField; other Payload types throw
            // ClassCastException here.
            if (validator.matches(((ByteArrayField) message).toHex())) {
                result.setError(false);
            } else {
                result.setError(true);
                result.setErrorMessage("Error de validaci\u00f3n del mensaje");
            }
        }
        return result;
    }

}
