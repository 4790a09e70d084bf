/*
 * Binds a session to one execution context and to the Jedis client of its data source, which is
 * taken once when the session is created. prepareStatement sorts each query text into a Lua script
 * statement, a raw command statement or a SQL-like query statement. supportsCommands and
 * getCommands let result sets check whether the client implements a command interface and then use
 * it as that type.
 */
package com.renritor.db.redis.exec;

import com.renritor.db.redis.RedisConstants;
import com.renritor.db.redis.model.RedisDataSource;
import com.renritor.model.NoSQLConstants;

import java.util.Locale;
import java.util.regex.Pattern;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.impl.AbstractSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import redis.clients.jedis.UnifiedJedis;

/**
 * Redis session.
 */
public class RedisSession extends AbstractSession {

    private static final Log log = Log.getLog(RedisSession.class);

    private static final boolean PROCESS_ALL_COMMANDS = true;

    /**
     * Matches a bare database switch such as select 3 in any case; that text is sent as a Redis
     * command even though it also fits the SQL pattern.
     */
    public static final Pattern SELECT_DB_PATTERN = Pattern.compile("\\s*select [0-9]+\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final RedisExecutionContext executionContext;
    private final UnifiedJedis jedisClient;

    public RedisSession(@NotNull DBRProgressMonitor monitor, @NotNull DBCExecutionPurpose purpose, String taskTitle, @NotNull RedisExecutionContext executionContext) {
        super(monitor, purpose, taskTitle);
        this.executionContext = executionContext;
        this.jedisClient = getDataSource().getClient();
    }

    @NotNull
    @Override
    public RedisExecutionContext getExecutionContext() {
        return executionContext;
    }

    @NotNull
    @Override
    public RedisDataSource getDataSource() {
        return executionContext.getDataSource();
    }

    public UnifiedJedis getJedisClient() {
        return jedisClient;
    }

    @Override
    public DBCStatement prepareStatement(@NotNull DBCStatementType type, @NotNull String query, boolean scrollable, boolean updatable, boolean returnGeneratedKeys) {
        // Trimmed first, so the brace and prefix checks and the delimiter stripping find the
        // script delimiters at the very ends of the text.
        query = query.trim();
        if (!NoSQLConstants.SQL_PATTERN.matcher(query).matches() || SELECT_DB_PATTERN.matcher(query).matches()) {
            // Upper-casing with a fixed locale keeps the prefix test case-insensitive without
            // locale-specific case rules.
            if (query.startsWith("{") || query.toUpperCase(Locale.ENGLISH).startsWith(RedisConstants.SQL_LUA_BEGIN)) {
                if (query.startsWith("{")) {
                    // Drops the first and last character, so {return 1} evaluates return 1.
                    query = query.substring(1, query.length() - 1);
                } else {
                    // Removes the begin marker and as many trailing characters as the end marker
                    // has, then trims the script body.
                    query = query.substring(RedisConstants.SQL_LUA_BEGIN.length(), query.length() - RedisConstants.SQL_LUA_END.length()).trim();
                }
                return new RedisEvalStatement(this, query);
            } else {
                // Parse query into array
                String[] command = getDataSource().parseCommand(query);
                return new RedisCommandStatement(this, command);
            }
        } else {
            return new RedisQueryStatement(this, query);
        }
    }

    @Override
    public void cancelBlock(DBRProgressMonitor monitor, Thread blockThread) throws DBException
    {
        throw new DBException("Redis session cancel not implemented");
    }

    @Override
    public void close() {
        super.close();
    }

    ////////////////////////////////////////////////
    // API

    public boolean supportsCommands(Class<?> cmdClass) {
        // Tests the runtime type of the client object; callers check this before getCommands.
        return cmdClass.isInstance(jedisClient);
    }

    public <T> T getCommands(Class<T> cmdClass) {
        try {
            return cmdClass.cast(jedisClient);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Redis client " + jedisClient + " doesn't support commands " + cmdClass.getName());
        }
    }
}
