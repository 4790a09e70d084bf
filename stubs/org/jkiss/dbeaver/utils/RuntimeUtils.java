/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.utils;

import java.util.ArrayList;
import java.util.List;

public class RuntimeUtils {

    /**
     * Splits a command line at whitespace; a '...' or "..." part is one argument, with its quotes
     * removed unless keepQuotes is set.
     */
    public static List<String> splitCommandLine(String commandLine, boolean keepQuotes) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = null;
        char quote = 0;
        for (char c : commandLine.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                    if (!keepQuotes) {
                        continue;
                    }
                }
                arg.append(c);
            } else if (Character.isWhitespace(c)) {
                if (arg != null) {
                    args.add(arg.toString());
                    arg = null;
                }
            } else {
                if (arg == null) {
                    arg = new StringBuilder();
                }
                if (c == '"' || c == '\'') {
                    quote = c;
                    if (!keepQuotes) {
                        continue;
                    }
                }
                arg.append(c);
            }
        }
        if (arg != null) {
            args.add(arg.toString());
        }
        return args;
    }
}
