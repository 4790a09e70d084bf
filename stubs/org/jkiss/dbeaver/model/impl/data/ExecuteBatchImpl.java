/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.impl.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;

/**
 * Keeps the rows added to it and, on execute, runs one statement per row.
 */
public abstract class ExecuteBatchImpl implements DBSDataManipulator.ExecuteBatch {
    private final DBSAttributeBase[] attributes;
    private final List<Object[]> values = new ArrayList<>();

    /**
     * This stub ignores keysReceiver and reuseStatement, which the host's batch uses to read
     * generated keys and to reuse one prepared statement across rows.
     */
    protected ExecuteBatchImpl(DBSAttributeBase[] attributes, DBDDataReceiver keysReceiver, boolean reuseStatement) {
        this.attributes = attributes;
    }

    protected abstract DBCStatement prepareStatement(DBCSession session, DBDValueHandler[] handlers, Object[] attributeValues, Map<String, Object> options) throws DBCException;

    protected abstract void bindStatement(DBDValueHandler[] handlers, DBCStatement statement, Object[] attributeValues) throws DBCException;

    @Override
    public void add(Object[] attributeValues) {
        values.add(attributeValues);
    }

    @Override
    public DBCStatistics execute(DBCSession session, Map<String, Object> options) throws DBCException {
        // The handlers stay null in this stub, and no update count is added to the statistics,
        // whereas the host looks up each attribute's value handler and counts the updated rows.
        DBDValueHandler[] handlers = new DBDValueHandler[attributes.length];
        DBCStatistics statistics = new DBCStatistics();
        for (Object[] rowValues : values) {
            try (DBCStatement statement = prepareStatement(session, handlers, rowValues, options)) {
                bindStatement(handlers, statement, rowValues);
                statement.executeStatement();
                statistics.setQueryText(statement.getQueryString());
            }
        }
        return statistics;
    }

    @Override
    public void close() {
        values.clear();
    }
}
