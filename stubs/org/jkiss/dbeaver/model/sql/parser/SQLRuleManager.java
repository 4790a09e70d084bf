/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.sql.parser;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.sql.SQLSyntaxManager;
import org.jkiss.dbeaver.model.text.parser.TPRule;
import org.jkiss.dbeaver.model.text.parser.TPToken;

/**
 * The rules that split a script line: whitespace, a quoted string ('...' or "...", quotes
 * included) and any other run of text.
 */
public class SQLRuleManager {
    private final List<TPRule> rules = new ArrayList<>();

    public SQLRuleManager(SQLSyntaxManager syntaxManager) {
    }

    /**
     * In this stub the syntax manager, data source and minimalRules are all ignored, and the same
     * three fixed rules are always loaded; the host builds its rules from the dialect, so it also
     * recognises comments, keywords, numbers and delimiters.
     */
    public void loadRules(DBPDataSource dataSource, boolean minimalRules) {
        rules.clear();
        rules.add(rule(TPToken.WHITESPACE, (text, offset) -> {
            int end = offset;
            while (end < text.length() && Character.isWhitespace(text.charAt(end))) {
                end++;
            }
            return end - offset;
        }));
        rules.add(rule(TPToken.STRING, (text, offset) -> {
            char quote = text.charAt(offset);
            if (quote != '\'' && quote != '"') {
                return 0;
            }
            int end = text.indexOf(quote, offset + 1);
            return end < 0 ? 0 : end + 1 - offset;
        }));
        rules.add(rule(TPToken.OTHER, (text, offset) -> {
            int end = offset;
            while (end < text.length() && !Character.isWhitespace(text.charAt(end))
                && text.charAt(end) != '\'' && text.charAt(end) != '"') {
                end++;
            }
            return end - offset;
        }));
    }

    public TPRule[] getAllRules() {
        return rules.toArray(new TPRule[0]);
    }

    private interface Matcher {
        int match(String text, int offset);
    }

    private static TPRule rule(TPToken token, Matcher matcher) {
        return new TPRule() {
            @Override
            public TPToken getToken() {
                return token;
            }

            @Override
            public int match(String text, int offset) {
                return matcher.match(text, offset);
            }
        };
    }
}
