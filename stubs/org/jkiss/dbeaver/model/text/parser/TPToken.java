/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.text.parser;

public class TPToken {
    public static final TPToken EOF = new TPToken("eof");
    public static final TPToken WHITESPACE = new TPToken("whitespace");
    public static final TPToken STRING = new TPToken("string");
    public static final TPToken OTHER = new TPToken("other");

    private final String kind;

    private TPToken(String kind) {
        this.kind = kind;
    }

    public boolean isEOF() {
        return this == EOF;
    }

    public boolean isWhitespace() {
        return this == WHITESPACE;
    }

    @Override
    public String toString() {
        return kind;
    }
}
