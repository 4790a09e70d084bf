/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.text.parser;

public interface TPRule {
    TPToken getToken();

    /**
     * The length of this rule's token starting at offset, or 0 where the rule doesn't match.
     */
    int match(String text, int offset);
}
