package com.oblevex.justinmobile.obscured;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds an anchored regex of alternatives matched against a hex string, with an optional fallback
 * tried last.
 */
public class PatternBuilder {

    private PatternPart fallback;

    private List<PatternPart> alternatives = new ArrayList<>();


    public PatternPart getFallback() {
        return fallback;
    }


    public List<PatternPart> getAlternatives() {
        return this.alternatives;
    }


    public void addPattern(String pattern) {
        alternatives.add(new PatternPart(pattern));
    }


    public void addPattern(String regexp, int first, int last) {
        alternatives.add(new PatternPart(regexp, first, last));
    }


    public void addPattern(String suffix, int times) {
        alternatives.add(new PatternPart(suffix, times));
    }


    public void addPart(PatternPart part) {
        alternatives.add(part);
    }


    public void addAlternative(PatternPart part) {
        alternatives.add(part);
    }


    /*
     * Transforms the list of PatternPart's into the equivalent regular expression ready to
     * be used with class Pattern.
     */
    public String toRegex() {
        StringBuilder regexpBuilder = new StringBuilder("");

        // alternatives is never null, so this always emits the anchors; with no parts the result
        // is "^()$", which only matches an empty string.
        if (this.alternatives != null || this.fallback != null) {
            regexpBuilder.append("^(");

            for (int i = 0; i < this.alternatives.size(); i++) {
                regexpBuilder.append(this.alternatives.get(i).toString());
                // A separator follows every alternative but the last, and the last too when a
                // fallback follows, e.g. "^(A|B|F)$".
                if (i != this.alternatives.size() - 1 || (i == this.alternatives.size() - 1 && this.fallback != null))
                    regexpBuilder.append("|");
            }

            if (this.fallback != null) {
                regexpBuilder.append(this.fallback.toString());
            }

            regexpBuilder.append(")$");
        }
        return regexpBuilder.toString();
    }


    /**
     * Returns true if the hex string specified by listSequence matches the regular expression
     * given.
     * 
     * @param listSequence
     *        the hex string to test.
     * @param expression
     *        regular expression.
     * @return Whether the hex string specified matches the regular expression.
     */
    public boolean matchesPattern(String listSequence, String expression) {

        // The expression is compiled on every call; find() still requires a full match because
        // toRegex anchors with ^ and $.
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(listSequence);

        return matcher.find();
    }


    public boolean matches(String listSequence) {
        return matchesPattern(listSequence, toRegex());
    }


    /**
     * Only alternatives receive the repeat count; the fallback is left unchanged.
     */
    public void setRepeat(int times) {
        for (PatternPart alt : alternatives) {
            alt.setRepeat(times);
        }
    }
}
