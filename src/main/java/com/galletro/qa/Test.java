/*
 * Standalone run of the consumer's bracket template with one fixed value: [value] resolves to "my
 * value", and base64Encoder then encodes that text before printing.
 */
package com.galletro.qa;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookup;
import org.apache.commons.text.lookup.StringLookupFactory;

public class Test {

    public static void main(String[] args) {

        String format = "[base64Encoder:[value]]";

        Map<String, String> map = new HashMap<>();
        map.put("value", "my value");
        StringLookup maplookup = StringLookupFactory.INSTANCE.mapStringLookup(map);
        StringLookup interpolator = StringLookupFactory.INSTANCE.interpolatorStringLookup(maplookup);
        StringSubstitutor substitutor = new StringSubstitutor(interpolator);

        // Same substitutor settings as the consumer, except that substitution inside looked-up
        // values is left enabled.
        substitutor.setEnableSubstitutionInVariables(true);
        substitutor.setVariablePrefix("[");
        substitutor.setVariableSuffix("]");

        String formatted = substitutor.replace(format);

        println(formatted);
    }

    private static void println(Object line) {
        System.out.println(line);
    }
}
