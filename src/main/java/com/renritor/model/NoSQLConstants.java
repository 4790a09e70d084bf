package com.renritor.model;

import java.util.regex.Pattern;

public class NoSQLConstants {

    /**
     * Matches a whole text whose first word is an SQL statement verb, in any case and across
     * lines, such as "select 1" or "DELETE FROM t".
     */
    public static final Pattern SQL_PATTERN = Pattern.compile(
        "\\s*(SELECT|INSERT|UPDATE|DELETE)\\b.*",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
}
