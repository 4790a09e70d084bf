/*
 * Runs one raw Redis command given as tokens, with the first token as the command name.
 * executeStatement selects the session's current database, strips surrounding quotes from the
 * arguments, sends the command through the Jedis client and keeps the reply for openResultSet. A
 * successful SELECT also moves the session's default catalog to that database, so later work
 * follows it. Query-manager begin and end notifications bracket each execution when logging is
 * enabled.
 */
package com.renritor.db.redis.exec;

import com.renritor.db.redis.RedisUtils;
import com.renritor.db.redis.model.RedisDatabase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.BeanUtils;
import org.jkiss.utils.CommonUtils;

import redis.clients.jedis.Protocol;
import redis.clients.jedis.UnifiedJedis;
import redis.clients.jedis.commands.ProtocolCommand;
import redis.clients.jedis.util.SafeEncoder;

public class RedisCommandStatement extends RedisBaseStatement {

    protected Object result;
    /**
     * Tokens as given: index 0 is the command name and the rest are its arguments, so the array
     * must not be empty.
     */
    private final String[] command;

    public RedisCommandStatement(RedisSession session, String[] command) {
        // The query text is the tokens joined by spaces, so {"GET", "k"} reads as "GET k".
        super(session, String.join(" ", command), 0, 0);
        this.command = command;
    }

    @Override
    public boolean executeStatement() throws DBCException {
        if (getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementExecuteBegin(this);
        }
        try {
            // Switches the connection to the session's current database before the command is
            // sent.
            RedisUtils.selectCurDatabase(getSession());
            String commandName = command[0];
            // Copies everything after the name, so for {"SET", "k", "v"} the arguments are {"k",
            // "v"}; an empty token array fails at index 0, and that error is wrapped by
            // handleExecuteError.
            String[] commandArguments = new String[command.length - 1];
            System.arraycopy(command, 1, commandArguments, 0, command.length - 1);

            Object jedisClient = getSession().getJedisClient();
            result = executeCommand(jedisClient, commandName, commandArguments);

            // Only a SELECT with exactly one argument changes the catalog, and the database is
            // added to the data source model when it is not yet known.
            if ("select".equalsIgnoreCase(commandName) && commandArguments.length == 1) {
                int defDatabase = CommonUtils.toInt(commandArguments[0]);
                RedisDatabase database = getSession().getDataSource().getDatabase(defDatabase);
                if (database == null) {
                    database = getSession().getDataSource().addDatabase(defDatabase);
                }
                if (database != null) {
                    getSession().getExecutionContext().setDefaultCatalog(getSession().getProgressMonitor(), database, null);
                }
            }
            // Any non-null reply counts as having a result set.
            return result != null;
        } catch (Throwable e) {
            throw handleExecuteError(e);
        } finally {
            if (getSession().isLoggingEnabled()) {
                QMUtils.getDefaultHandler().handleStatementExecuteEnd(this, -1, executeError);
            }
        }
    }

    public static Object executeCommand(Object jedisClient, String commandName, String... commandArguments) throws DBCException {
        // The command name is sent as raw bytes, so any name the server accepts can be used, not
        // only those Jedis defines.
        ProtocolCommand pc = new ProtocolCommand() {
            @Override
            public byte[] getRaw() {
                return SafeEncoder.encode(commandName);
            }
        };
        if (jedisClient instanceof UnifiedJedis unifiedJedis) {
            for (int i = 0; i < commandArguments.length; i++) {
                String val = commandArguments[i];
                // Remove quotes from arguments
                if (val.length() >= 2 &&
                    (val.charAt(0) == '"' || val.charAt(0) == '\'') &&
                    val.charAt(0) == val.charAt(val.length() - 1)) {
                    val = val.substring(1, val.length() - 1);
                    commandArguments[i] = val;
                }
            }
            // HGETALL with one key goes through hgetAll, so the reply arrives as a map of field to
            // value rather than as a raw reply.
            if (Protocol.Command.HGETALL.name().equalsIgnoreCase(commandName) && commandArguments.length == 1) {
                return unifiedJedis.hgetAll(commandArguments[0]);
            } else {
                return unifiedJedis.sendCommand(pc, commandArguments);
            }
        } else {
            throw new DBCException("Unsupported Redis client: " + jedisClient);
        }
    }

    private Object evaluateCommand(String[] command, Object jedis) throws DBCException {
        String commandName = command[0].toLowerCase(Locale.ENGLISH);
        Method[] methods = getSession().getDataSource().getCommandMethods(commandName);

        if (methods == null) {
            throw new DBCException("Unrecognized command [" + commandName + "]");
        }

        for (Method method : methods) {
            Class<?>[] paramTypes = method.getParameterTypes();
            if (paramTypes.length !=  command.length - 1) {
                continue;
            }
            Object[] params = new Object[paramTypes.length];
            boolean badParams = false;
            try {
                for (int i = 0; i < paramTypes.length; i++) {
                    Class<?> paramType = paramTypes[i];
                    if (paramType.isPrimitive() ||
                        BeanUtils.isNumericType(paramType) ||
                        BeanUtils.isBooleanType(paramType) ||
                        paramType == String.class)
                    {
                        params[i] = GeneralUtils.convertString(command[1 + i], paramType);
                    } else if (Map.class.isAssignableFrom(paramType)) {
                        badParams = true;
                        break;
                    } else if (paramType.isArray() && paramType.getComponentType() == String.class) {
                        params[i] = new String[] { command[1 + i] };
                    }
                }
                if (!badParams) {
                    return method.invoke(jedis, params);
                }
            } catch (IllegalAccessException e) {
                throw new DBCException(e, getSession().getExecutionContext());
            } catch (InvocationTargetException e) {
                throw new DBCException(e.getTargetException(), getSession().getExecutionContext());
            }
        }

        throw new DBCException("Can't find appropriate method for command '" + commandName + "' (" + (command.length - 1) + ")");

    }

    @Override
    public RedisBaseResultSet openResultSet() throws DBCException {
        // No reply means no result set; otherwise the reply is passed on with the stored offset
        // cast to int.
        if (result == null) {
            return null;
        }

        return new RedisResultSetSimple(this, result, (int) offset);
    }

}
