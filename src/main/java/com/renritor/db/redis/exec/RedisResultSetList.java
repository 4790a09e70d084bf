/*
 * Returns the elements of one list key as single-column rows, fetching each element with its own
 * LINDEX call at the statement offset plus the current row number.
 */
package com.renritor.db.redis.exec;

import java.util.List;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.exec.DBCAttributeMetaData;
import org.jkiss.dbeaver.model.exec.DBCException;

import redis.clients.jedis.commands.JedisCommands;

public class RedisResultSetList extends RedisBaseResultSet {

    private static final Log log = Log.getLog(RedisResultSetList.class);

    public static final String ATTR_VALUE = "value";

    private final OutputAttribute valueAttribute = new OutputAttribute(ATTR_VALUE, 0, 1, DBPDataKind.OBJECT);
    private String keyName;
    /**
     * Element read by the last nextRow call; null once the list is exhausted.
     */
    private String curValue;

    public RedisResultSetList(RedisBaseStatement statement, String keyName)
    {
        super(statement);
        this.keyName = keyName;
    }

    @Override
    public Object getAttributeValue(int index) throws DBCException
    {
        if (index == 0) {
            return curValue;
        }
        throw new DBCException("Bad attribute index '" + index + "'");
    }

    @Override
    public Object getAttributeValue(String name) throws DBCException
    {
        if (name.equals(ATTR_VALUE)) {
            return curValue;
        }
        throw new DBCException("Attribute '" + name + "' not supported");
    }

    @Override
    public boolean nextRow() throws DBCException
    {
        try {
            // The row number is advanced first, so the index read is the offset plus the new row
            // number: with offset 10 and a row number of 4 after the step, element 14 is read.
            // LINDEX returns null past the end of the list, which ends the rows.
            rowNumber++;
            if (!session.supportsCommands(JedisCommands.class)) {
                throw new DBCException("List commands not supported");
            }
            curValue = session.getCommands(JedisCommands.class).lindex(keyName, statement.getOffset() + rowNumber);
            if (curValue == null) {
                return false;
            }
        } catch (Exception e) {
            throw new DBCException("Error reading list element", e);
        }
        return true;
    }

    @Override
    public boolean moveTo(int position)
    {
        // Only moves the counter; the next nextRow reads the element after position, so moveTo(4)
        // is followed by a read at offset plus 5.
        rowNumber = position;
        return true;
    }

    @Override
    protected void fillMetaData(List<DBCAttributeMetaData> attributes) {
        attributes.add(valueAttribute);
    }

}
