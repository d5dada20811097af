// Stand-in for Catnip: net.createmod.catnip.data.Glob, turns a glob (* and ?) into a regex.
package net.createmod.catnip.data;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Glob {
    public static String toRegexPattern(String glob, String fallback) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*' || c == '?') {
                if (!literal.isEmpty())
                    regex.append(Pattern.quote(literal.toString()));
                literal.setLength(0);
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (!literal.isEmpty())
            regex.append(Pattern.quote(literal.toString()));
        try {
            Pattern.compile(regex.toString());
            return regex.toString();
        } catch (PatternSyntaxException e) {
            return fallback;
        }
    }
}
