/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.impl.sql;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jkiss.dbeaver.model.DBPKeywordType;
import org.jkiss.dbeaver.model.sql.SQLDialect;

/**
 * Keeps a dialect's words: keywords with their type, the SQL keywords and the data types, all in
 * upper case.
 */
public abstract class BasicSQLDialect implements SQLDialect {
    private final TreeMap<String, DBPKeywordType> allKeywords = new TreeMap<>();
    private final Set<String> sqlKeywords = new TreeSet<>();
    private final Set<String> types = new TreeSet<>();

    protected void addKeywords(Collection<String> words, DBPKeywordType type) {
        for (String word : words) {
            allKeywords.put(word.toUpperCase(Locale.ENGLISH), type);
        }
    }

    protected void addSQLKeywords(Collection<String> words) {
        for (String word : words) {
            sqlKeywords.add(word.toUpperCase(Locale.ENGLISH));
        }
        addKeywords(words, DBPKeywordType.KEYWORD);
    }

    protected void addDataTypes(Collection<String> typeNames) {
        for (String type : typeNames) {
            types.add(type.toUpperCase(Locale.ENGLISH));
        }
        addKeywords(typeNames, DBPKeywordType.TYPE);
    }

    public DBPKeywordType getKeywordType(String word) {
        return allKeywords.get(word.toUpperCase(Locale.ENGLISH));
    }

    public Set<String> getSQLKeywords() {
        return sqlKeywords;
    }

    public Set<String> getDataTypes() {
        return types;
    }
}
