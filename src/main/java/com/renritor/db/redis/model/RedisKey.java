/*
 * Represents one Redis key, or a folder node that groups keys sharing a name prefix, as a
 * browsable table-like entity. Keys form a tree: addSubKey splits a name on the divider and reuses
 * or creates nodes, and getFullyQualifiedName joins the names back up the parent chain to give the
 * name sent to the server. Type, TTL and size are read lazily through meta sessions, cached in
 * fields and reset by refreshObject. Reads, counts, inserts, updates and deletes go through the
 * Redis statement classes, and the key type chooses the command text, the attribute set and the
 * constraint.
 */
package com.renritor.db.redis.model;

import com.renritor.db.redis.RedisConstants;
import com.renritor.db.redis.RedisUtils;
import com.renritor.db.redis.exec.RedisBaseResultSet;
import com.renritor.db.redis.exec.RedisKeyGetStatement;
import com.renritor.db.redis.exec.RedisKeySetStatement;
import com.renritor.db.redis.exec.RedisKeySizeStatement;
import com.renritor.db.redis.exec.RedisSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBPNamedObject2;
import org.jkiss.dbeaver.model.DBPQualifiedObject;
import org.jkiss.dbeaver.model.DBPRefreshableObject;
import org.jkiss.dbeaver.model.DBPSaveableObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.impl.AbstractExecutionSource;
import org.jkiss.dbeaver.model.impl.DBObjectNameCaseTransformer;
import org.jkiss.dbeaver.model.impl.data.ExecuteBatchImpl;
import org.jkiss.dbeaver.model.meta.Association;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLQueryGeneratorSelect;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;
import org.jkiss.dbeaver.model.struct.DBSEntity;
import org.jkiss.dbeaver.model.struct.DBSEntityAssociation;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityType;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.utils.ArrayUtils;
import org.jkiss.utils.CommonUtils;

import redis.clients.jedis.commands.JedisCommands;
import redis.clients.jedis.commands.KeyCommands;

public class RedisKey implements DBSEntity, DBPNamedObject2, DBSDataContainer,
        DBSDataManipulator, DBPSaveableObject, DBPQualifiedObject, DBPRefreshableObject, SQLQueryGeneratorSelect {

    private static final Log log = Log.getLog(RedisKey.class);

    private final RedisDatabase database;
    private final RedisKey      parentKey;
    private String              keyName;
    private RedisKeyType        keyType;
    /**
     * Null means not yet read; getTTL(monitor) or setTTL fills it.
     */
    private Long                ttl;
    /**
     * -1 marks the size as not yet counted; getKeySize and countData query the server only while
     * it is negative.
     */
    private long                keySize = -1;
    /**
     * Fixed at creation; folder nodes never ask the server for a type.
     */
    private final boolean       isFolder;
    private boolean             persisted;

    /**
     * Null until loaded or set. addSubKey and setSubKeys create an empty list so that children can
     * be appended.
     */
    @Nullable
    private List<RedisKey>      subKeys;

    /**
     * Built once from the key type on the first getAttributes call.
     */
    private List<RedisKeyAttribute> attributes = null;

    /**
     * A new key is marked persisted, and its type, TTL and size start unread.
     */
    public RedisKey(RedisDatabase db, RedisKey parentKey, String keyName, boolean isFolder) {

        this.database = db;
        this.parentKey = parentKey;

        this.keyName = keyName;
        this.isFolder = isFolder;
        this.persisted = true;
    }

    @Association
    public RedisKey getParentKey() {
        return parentKey;
    }

    @NotNull
    public RedisDataSource getDataSource() {
        return database.getDataSource();
    }

    @Property(viewable = true, editable = true, valueTransformer = DBObjectNameCaseTransformer.class, order = 1)
    public String getName() {
        return keyName;
    }

    public RedisDatabase getDatabase() {
        return database;
    }

    @Property(viewable = true, order = 3)
    public RedisKeyType getKeyType(DBRProgressMonitor monitor) {
        if (keyType == null) {
            // Folders answer without a server call, and the answer is not cached.
            if (isFolder) {
                return RedisKeyType.folder;
            }
            // Opens a meta session and selects this key's database on it, then sends TYPE for the
            // full name. It uses JedisCommands when the session supports it and KeyCommands
            // otherwise.
            try (RedisSession session = (RedisSession) DBUtils.openMetaSession(monitor, this, "Read key [" + getFullyQualifiedName(DBPEvaluationContext.DML) + "] type")) {
                RedisUtils.selectCurDatabase(session, getDatabase());
                if (session.supportsCommands(JedisCommands.class)) {
                    keyType = RedisKeyType.valueOf(
                            session.getCommands(JedisCommands.class)
                                    .type(getFullyQualifiedName(DBPEvaluationContext.DML)));
                } else {
                    keyType = RedisKeyType.valueOf(
                            session.getCommands(KeyCommands.class).
                                    type(getFullyQualifiedName(DBPEvaluationContext.DML)));
                }

            } catch (Throwable e) {
                // Any failure is logged, including a reply that names no RedisKeyType constant
                // (which makes valueOf throw). string is then cached as the type until
                // refreshObject.
                log.error("Error getting key type", e);
                keyType = RedisKeyType.string;
            }
        }
        return keyType;
    }

    @Property(viewable = false, order = 4)
    public long getTTL(DBRProgressMonitor monitor) {
        if (ttl == null) {
            try (RedisSession session = (RedisSession) DBUtils.openMetaSession(monitor, this, "Read key [" + getFullyQualifiedName(DBPEvaluationContext.DML) + "] TTL")) {
                RedisUtils.selectCurDatabase(session, getDatabase());
                if (session.supportsCommands(JedisCommands.class)) {
                    ttl = session.getCommands(JedisCommands.class).ttl(getFullyQualifiedName(DBPEvaluationContext.DML));
                } else {
                    ttl = session.getCommands(KeyCommands.class).ttl(getFullyQualifiedName(DBPEvaluationContext.DML));
                }
            } catch (Throwable e) {
                log.error(e);
            }
            // A failed read leaves ttl null. -1 is cached in that case, the same value Redis
            // returns for a key with no expiry, and the read is not retried until refreshObject.
            if (ttl == null) {
                ttl = -1L;
            }
        }
        return ttl;
    }

    /**
     * Returns the cached value only, with no server call; it is null if the TTL was never read or
     * set.
     */
    public Long getTTL() {
        return ttl;
    }

    public void setTTL(long ttl) {
        this.ttl = ttl;
    }

    @Property(viewable = false, order = 5)
    public long getKeySize(DBRProgressMonitor monitor) throws DBException {
        // Counting goes through countData with a fresh execution source on the default context,
        // and countData stores the result in keySize.
        if (keySize < 0) {
            try (RedisSession session = (RedisSession) DBUtils.openMetaSession(monitor, this, "Count key size")) {
                RedisUtils.selectCurDatabase(session, getDatabase());
                countData(new AbstractExecutionSource(this, DBUtils.getDefaultContext(this, true), this), session, null, 0);
            }
        }
        return keySize;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DBSObject getParentObject() {
        // A top-level key reports its database as its parent.
        return parentKey != null ? parentKey : database;
    }

    @Override
    public boolean isPersisted() {
        return persisted;
    }

    @Override
    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    public boolean isFolder() {
        return isFolder;
    }

    @Association
    public List<RedisKey> getKeys(DBRProgressMonitor monitor)
            throws DBCException {
        // Loaded once from the server with this key as the parent, and kept until refreshObject
        // clears it.
        if (subKeys == null) {
            subKeys = RedisUtils.getKeys(monitor, database, this,null, true);
        }
        return subKeys;
    }

    public void setSubKeys(@Nullable List<String> childKeys, @NotNull String divider) {
        // null leaves the sub-keys untouched. An empty list marks them as loaded only when none
        // are set, so an earlier tree is kept. The list stays mutable for later addSubKey calls.
        if (childKeys == null) {
            // Keys are not set
            return;
        }
        if (childKeys.isEmpty()) {
            if (this.subKeys == null) {
                this.subKeys = new ArrayList<>();
            }
            return;
        }
        // Each name is merged into the existing tree, so repeated calls add to the children
        // instead of replacing them.
        for (String name : childKeys) {
            this.addSubKey(name,divider);
        }
    }


    public void addSubKey(@NotNull String subKey, @NotNull String divider) {
        // With divider ":", "a:b:c" gives the segments a, b and c. a and b become folder nodes and
        // c becomes a leaf, and each node is created only if no child of that name exists yet.
        List<String> foundSubKeys = splitSubKeys(subKey, divider);

        if (this.subKeys == null) {
            this.subKeys = new ArrayList<>();
        }

        RedisKey parent = this;
        RedisKey child = null;
        for (int i = 0; i < foundSubKeys.size(); i++) {
            // Reuses an existing child with the same name, so keys that share a prefix share
            // folder nodes.
            for (RedisKey k : parent.subKeys) {
                if (k.keyName.equals(foundSubKeys.get(i))) {
                    child = k;
                    break;
                }
            }
            if (child == null) {
                // Every segment except the last becomes a folder. Each new node gets an empty list
                // so that the next segment's lookup can iterate it.
                child = new RedisKey(this.database,
                        parent,
                        foundSubKeys.get(i),
                        i != foundSubKeys.size() - 1);
                parent.subKeys.add(child);
                child.subKeys = new ArrayList<>();
            }
            // Moves down for every segment except the last, and resets child so the next lookup
            // starts fresh; after the last segment, child is the leaf.
            if (i != foundSubKeys.size() - 1) {
                parent = child;
                child = null;
            }
         }
    }

    /**
     * Returns the first divider position that is found later than its own scan index, which skips
     * dividers opening the string. With ":", "::a:b" skips positions 0 and 1 and returns 3, while
     * "::" alone yields -1.
     */
    public static int findIndexOfValidDivider(String strToCheck, String divider) {
        for(int i = 0; i < strToCheck.length(); i++) {
            int index = strToCheck.indexOf(divider, i);
            if (index == -1) {
                return -1;
            } else if(index == i) {
                continue;
            } else {
                return index;
            }
        }
        return -1;
    }

    /**
     * Splits at each divider, but a divider at the very start of a remainder stays part of that
     * segment. With ":", "a:b:c" gives [a, b, c], "a::b" gives [a, :b], "a:" gives [a, ""], and a
     * name with no divider gives a one-element list.
     */
    public static List<String> splitSubKeys(@NotNull String subKey, @NotNull String divider) {
        String keyName, remainder;
        List<String> listOfSubKeys = new ArrayList<>();

        do {
            int divPos = subKey.indexOf(divider);
            // A divider at position 0 is not a split point. findIndexOfValidDivider finds the next
            // usable one, or else the whole rest becomes one segment.
            if (divPos == 0) {
               int d = findIndexOfValidDivider(subKey, divider);
                if (d != -1) {
                    remainder = subKey.substring(d + divider.length());
                    keyName = subKey.substring(0, d);
                } else {
                    keyName = subKey;
                    remainder = null;
                }
            } else if (divPos != -1) {
                remainder = subKey.substring(divPos + divider.length());
                keyName = subKey.substring(0, divPos);
            } else {
                keyName = subKey;
                remainder = null;
            }
            listOfSubKeys.add(keyName);
            subKey = remainder;
        } while (remainder != null);

        return listOfSubKeys;
    }

    @Property(viewable = true, valueTransformer = DBObjectNameCaseTransformer.class, order = 2)
    public String getFullyQualifiedName(DBPEvaluationContext context) {
        // A root key's own name is already its full name.
        if (parentKey == null) {
            return getName();
        }

        String keyDivider = getDataSource().getKeyDivider();
        StringBuilder fqn = new StringBuilder();

        // Walks up to the root, prepending each name with a divider between names. Leaf "name"
        // under "1" under "user" with ":" gives "user:1:name". The context argument is not used.
        for (RedisKey key = this; key != null; key = key.parentKey) {
            if (fqn.length() > 0) fqn.insert(0, keyDivider);
            fqn.insert(0, key.keyName);
        }

        return fqn.toString();
    }

    @Override
    public String[] getSupportedFeatures()
    {
        return new String[] {"data.select", "data.update",
                "data.delete","data.insert", "data.key.value"};
    }

    @Override
    public DBCStatistics readData(
            @NotNull DBCExecutionSource source,
            @NotNull DBCSession session,
            @NotNull DBDDataReceiver dataReceiver,
            DBDDataFilter dataFilter,
            long firstRow,
            long maxRows,
            long flags,
            int fetchSize)
            throws DBException
    {
        // Folder nodes hold no value and always throw here.
        if (isFolder()) {
            throw new DBCException("Cannot read data from key folder");
        }
        DBCStatistics statistics = new DBCStatistics();

        // Any request that starts past row 0 gets empty statistics, so only the first page reads
        // from Redis.
        if (firstRow > 0) {
            // Make empty resultset
            return statistics;
        }

        try (RedisKeyGetStatement keyStatement = new RedisKeyGetStatement((RedisSession) session, this, firstRow, maxRows)) {
                keyStatement.executeStatement();
                // The query text is built by createSelectStatement only to report it in the
                // statistics; the statement has already run.
                StringBuilder query = new StringBuilder();
                createSelectStatement(session.getProgressMonitor(), query);
                statistics.setQueryText(query.toString());
            try (RedisBaseResultSet resultSet = keyStatement.openResultSet()) {
                DBDDataReceiver.startFetchWorkflow(dataReceiver, session, resultSet, firstRow, maxRows);
                DBDDataReceiver.fetchRowsWithStatistics(dataReceiver, session, resultSet, statistics);
                return statistics;
            }
        } finally {
            // The receiver is closed on every exit, including when execution or fetching throws.
            dataReceiver.close();
        }
    }

    @Override
    public void createSelectStatement(DBRProgressMonitor monitor, StringBuilder sql) {
        // The type may be read from the server here. The command name, full key name and range
        // arguments make the text: a list key q gives "LRANGE q -100 100;" and a zset z gives
        // "ZRANGEBYSCORE z -inf +inf;". Any other type, including string and folder, uses GET.
        RedisKeyType keyType = getKeyType(monitor);
        switch (keyType) {
            case list:
                sql.append("LRANGE");
                break;
            case set:
                sql.append("SMEMBERS");
                break;
            case zset:
                sql.append("ZRANGEBYSCORE");
                break;
            case hash:
                sql.append("HGETALL");
                break;
            default:
                sql.append("GET");
                break;
        }
        sql.append(" ").append(getFullyQualifiedName(DBPEvaluationContext.DDL));
        if (keyType == RedisKeyType.list) {
            sql.append(" -100 100");
        } else if (keyType == RedisKeyType.zset) {
            sql.append(" -inf +inf");
        }
        sql.append(";");
    }


    @Override
    public long countData(@NotNull DBCExecutionSource source, @NotNull DBCSession session, DBDDataFilter dataFilter, long flags) throws DBException {
        // Counted once per cached state, and dataFilter and flags are not used. refreshObject
        // resets keySize to -1 so the next call counts again.
        if (keySize < 0) {
            try (RedisKeySizeStatement keyStatement = new RedisKeySizeStatement((RedisSession) session, getDatabase(), getFullyQualifiedName(DBPEvaluationContext.DML), getKeyType(session.getProgressMonitor()))) {
                keyStatement.executeStatement();
                keySize = keyStatement.getKeySize();
            }
        }
        return keySize;
    }

    @Override
    public DBSDataManipulator.ExecuteBatch insertData(@NotNull DBCSession session, @NotNull DBSAttributeBase[] attributes, DBDDataReceiver keysReceiver, @NotNull DBCExecutionSource source, Map<String, Object> options) throws DBCException {
        // A string key holds a single value, so adding a row to it is refused.
        if (getKeyType(session.getProgressMonitor()) == RedisKeyType.string) {
            throw new DBCException("Can't add second value to string key");
        }
        // Passing an empty update array makes isInsert true in updateData, and the new row's
        // attributes are passed on as the key attributes.
        return updateData(session, new DBSAttributeBase[0], attributes, keysReceiver, source);
    }

    @Override
    public DBSDataManipulator.ExecuteBatch updateData(@NotNull DBCSession session, @NotNull DBSAttributeBase[] updateAttributes, @NotNull DBSAttributeBase[] keyAttributes, DBDDataReceiver keysReceiver, @NotNull DBCExecutionSource source) throws DBCException {
        return new ExecuteBatchImpl(keyAttributes, null, false) {
            // Decided once per batch: no update attributes means the call came from insertData.
            final boolean isInsert = ArrayUtils.isEmpty(updateAttributes);

            @Override
            protected DBCStatement prepareStatement(DBCSession session, DBDValueHandler[] handlers, Object[] attributeValues, Map<String, Object> options) throws DBCException {
                // Passes only the first key attribute's name, or null when there is none.
                return new RedisKeySetStatement((RedisSession) session,
                        RedisKey.this,
                        getKeyType(session.getProgressMonitor()),
                        ArrayUtils.isEmpty(keyAttributes) ? null : keyAttributes[0].getName(),
                        null);
            }

            @Override
            protected void bindStatement(DBDValueHandler[] handlers, DBCStatement statement, Object[] attributeValues) throws DBCException {
                RedisKeySetStatement setStatement = (RedisKeySetStatement) statement;
                // Value positions depend on the batch kind. An insert of [field, value] sets name
                // field and value value. An update of [value, field] or [value, field, old] sets
                // name field, value value and, with three values, old value old. An insert of
                // three values takes the old value from position 1. A single value is set alone,
                // with no name.
                if (attributeValues.length > 1) {
                    setStatement.setName(CommonUtils.toString(attributeValues[isInsert ? 0 : 1]));
                }
                if (attributeValues.length == 1) {
                    setStatement.setValue(attributeValues[0]);
                } else {
                    setStatement.setValue(attributeValues[isInsert ? 1 : 0]);
                    if (attributeValues.length == 3) {
                        setStatement.setOldValue(attributeValues[isInsert ? 1 : 2]);
                    }
                }
            }
        };
    }

    @Override
    public DBSDataManipulator.ExecuteBatch deleteData(@NotNull DBCSession session, @NotNull DBSAttributeBase[] keyAttributes, @NotNull DBCExecutionSource source) throws DBCException {
        return new ExecuteBatchImpl(keyAttributes, null, false) {

            @Override
            protected DBCStatement prepareStatement(DBCSession session, DBDValueHandler[] handlers, Object[] attributeValues, Map<String, Object> options) throws DBCException {
                return new RedisKeySetStatement((RedisSession) session, RedisKey.this, getKeyType(session.getProgressMonitor()), null, null);
            }

            @Override
            protected void bindStatement(DBDValueHandler[] handlers, DBCStatement statement, Object[] attributeValues) throws DBCException {
                // With two or more values, the second one is used as the name; with one value,
                // that value is used.
                String nameOrValue = CommonUtils.toString(attributeValues.length > 1 ? attributeValues[1] : attributeValues[0]);
                ((RedisKeySetStatement) statement).setName(nameOrValue);
            }
        };
    }

    @Override
    public DBCStatistics truncateData(@NotNull DBCSession session, @NotNull DBCExecutionSource source) throws DBCException {
        throw new DBCException("Truncate not supported");
    }

    @Override
    public String toString() {
        return getFullyQualifiedName(DBPEvaluationContext.DML);
    }

    @Override
    public DBSObject refreshObject(@NotNull DBRProgressMonitor monitor) throws DBException {
        // Clears the lazily read type, TTL, size and children so the next getters query the server
        // again; the name and the attribute list are kept.
        this.keyType = null;
        this.ttl = null;
        this.keySize = -1;
        this.subKeys = null;
        return this;
    }

    @Override
    public DBSEntityType getEntityType() {
        return RedisConstants.TYPE_KEY;
    }

    @Override
    public List<RedisKeyAttribute> getAttributes(@NotNull DBRProgressMonitor monitor) {
        if (attributes == null) {
            attributes = new ArrayList<>();
            // string gets one output column, set only a value, and zset a score and a value. Every
            // other type, including list, hash and folder, gets a name and a value. The order of
            // the case labels does not change which branch runs.
            switch (getKeyType(monitor)) {
                case string:
                    attributes.add(new RedisKeyAttribute(this, RedisConstants.ATTR_OUTPUT, 0));
                    break;
                default:
                    attributes.add(new RedisKeyAttribute(this, RedisConstants.ATTR_NAME, 0));
                    attributes.add(new RedisKeyAttribute(this, RedisConstants.ATTR_VALUE, 1));
                    break;
                case set:
                    attributes.add(new RedisKeyAttribute(this, RedisConstants.ATTR_VALUE, 1));
                    break;
                case zset:
                    attributes.add(new RedisKeyAttribute(this, RedisConstants.ATTR_SCORE, 1));
                    attributes.add(new RedisKeyAttribute(this, RedisConstants.ATTR_VALUE, 1));
                    break;
            }
        }
        return attributes;
    }

    @Override
    public DBSEntityAttribute getAttribute(@NotNull DBRProgressMonitor monitor, @NotNull String attributeName) throws DBException {
        return DBUtils.findObject(getAttributes(monitor), attributeName);
    }

    @Override
    public List<RedisKeySimpleConstraint> getConstraints(DBRProgressMonitor monitor) throws DBException {
        RedisKeySimpleConstraint constraint;
        // Returns a one-element list: zset gets a scored constraint, string a simple one, and all
        // other types a name constraint.
        switch (getKeyType(monitor)) {
            case zset:
                constraint = new RedisKeyScoredConstraint(this);
                break;
            case string:
                constraint = new RedisKeySimpleConstraint(this);
                break;
            default:
                constraint = new RedisKeyNameConstraint(this);
                break;
        }
        return Collections.singletonList(
                constraint);
    }

    @Override
    public Collection<? extends DBSEntityAssociation> getAssociations(DBRProgressMonitor monitor) throws DBException {
        return null;
    }

    @Override
    public Collection<? extends DBSEntityAssociation> getReferences(DBRProgressMonitor monitor) throws DBException {
        return null;
    }

    /**
     * Descendants build their full names from this field, so renaming a key also changes theirs.
     */
    public void setName(String newName) {
        this.keyName = newName;
    }

    /**
     * A type set here skips the server lookup in getKeyType until refreshObject clears it.
     */
    public void setKeyType(RedisKeyType keyType) {
        this.keyType = keyType;
    }

}
