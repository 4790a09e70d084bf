/*
 * Redis dialect for the editor: keywords and types come from RedisConstants, plus commands the
 * connected data source supports. Statements split on semicolons or newlines.
 */
package com.renritor.db.redis.model;

import com.renritor.db.redis.RedisConstants;
import com.renritor.model.NoSQLDialect;

import java.util.Arrays;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBPKeywordType;

public class RedisSQLDialect extends NoSQLDialect {

    public RedisSQLDialect() {
        addKeywords(Arrays.asList(RedisConstants.REDIS_KEYWORDS), DBPKeywordType.KEYWORD);
        addDataTypes(List.of(RedisConstants.REDIS_TYPES));
    }

    /**
     * Chains to the no-argument constructor first, so the static keywords and types are in place
     * before server commands are added.
     */
    public RedisSQLDialect(RedisDataSource dataSource) {
        this();
        addSQLKeywords(dataSource.getSupportedCommands());
        // The supported command list is read a second time and converted to an array for
        // completion keywords.
        addCompletionStatementKeywords(dataSource.getSupportedCommands().toArray(String[]::new));
    }


    @NotNull
    @Override
    public String getDialectId() {
        return "redis";
    }

    @NotNull
    @Override
    public String getDialectName() {
        return "Redis";
    }

    @Override
    public String[] getDDLKeywords() {
        return new String[0];
    }

    @Override
    public String[] getScriptDelimiters() {
        // Either a semicolon or a line break ends a statement, so one command per line needs no
        // semicolon.
        return new String[] {";", "\n"};
    }
}
