/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.text.parser;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * Splits a document range into tokens: at each position the first rule that matches gives the
 * token; a character that no rule takes is a token of its own.
 */
public class TPRuleBasedScanner {
    private TPRule[] rules = new TPRule[0];
    private String text = "";
    private int rangeOffset;
    private int position;
    private int tokenOffset;

    public void setRules(TPRule[] rules) {
        this.rules = rules;
    }

    public void setRange(IDocument document, int offset, int length) {
        try {
            text = document.get(offset, length);
        } catch (BadLocationException e) {
            throw new IllegalArgumentException(e);
        }
        rangeOffset = offset;
        position = 0;
        tokenOffset = 0;
    }

    public TPToken nextToken() {
        tokenOffset = position;
        if (position >= text.length()) {
            return TPToken.EOF;
        }
        for (TPRule rule : rules) {
            int length = rule.match(text, position);
            if (length > 0) {
                position += length;
                return rule.getToken();
            }
        }
        position++;
        return TPToken.OTHER;
    }

    public int getTokenOffset() {
        return rangeOffset + tokenOffset;
    }

    public int getTokenLength() {
        return position - tokenOffset;
    }
}
