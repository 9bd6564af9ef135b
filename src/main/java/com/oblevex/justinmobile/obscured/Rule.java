/*
 * Holds a validation rule made of a type, a hex expression, a limit and a PatternBuilder. validate
 * tests a payload's hex form against the pattern and returns the match as a boolean.
 */
package com.oblevex.justinmobile.obscured;

public class Rule {

    private int type;
    private String expression;
    protected PatternBuilder pattern = new PatternBuilder();

    /**
     * Stays -1 until setLimit assigns another value.
     */
    private int limit = -1;


    public PatternBuilder getPattern() {
        return pattern;
    }


    public void setPattern(PatternBuilder pattern) {
        this.pattern = pattern;
    }


    public boolean validate(Payload candidate) {
        // pattern is null only after setPattern(null), because the field starts with an empty
        // PatternBuilder.
        if (pattern == null) {
            throw new UnsupportedOperationException("validate");
        } else {
            // Only ByteArrayField candidates can be tested; other Payload types fail this cast.
            return pattern.matches(((ByteArrayField) candidate).toHex());
        }
    }


    public String getExpression() {
        return expression;
    }


    public void setExpression(String expression) {
        this.expression = expression;
    }


    /**
     * Throws a NullPointerException from ByteUtils.hexToBytes while expression is still unset.
     */
    public byte[] getExpressionBytes() {
        return ByteUtils.hexToBytes(this.expression);
    }


    public int getType() {
        return type;
    }


    public void setType(int type) {
        this.type = type;
    }


    public int getLimit() {
        return limit;
    }


    public void setLimit(int limit) {
        this.limit = limit;
    }

}
