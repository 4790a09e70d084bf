package com.renritor.model;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.jkiss.dbeaver.model.impl.sql.BasicSQLDialect;

/**
 * Dialect base for stores whose commands are not SQL. Besides the keywords and types that the
 * host's dialect keeps, it lists the words that may start a statement, for completion.
 */
public abstract class NoSQLDialect extends BasicSQLDialect {

    private final Set<String> completionStatementKeywords = new TreeSet<>();

    protected void addCompletionStatementKeywords(String[] keywords) {
        completionStatementKeywords.addAll(Arrays.asList(keywords));
    }

    public Set<String> getCompletionStatementKeywords() {
        return completionStatementKeywords;
    }
}
