/*
 * Presents a reply that has already been received as rows, with no further server calls. The
 * constructor flattens the reply into outputLines: a string becomes one row, a collection gives
 * one row per element, a map gives one row per entry, any other non-null object gives one row and
 * null gives none. nextRow and moveTo move rowNumber over that list. getAttributeValue reads the
 * current row, splits map entries into name and value, turns bytes into text and, when the JSON
 * flag is set, wraps strings as JSON content.
 */
package com.renritor.db.redis.exec;

import com.renritor.db.redis.RedisConstants;
import com.renritor.db.redis.model.RedisContentJSON;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.exec.DBCAttributeMetaData;
import org.jkiss.dbeaver.model.exec.DBCException;

import redis.clients.jedis.util.SafeEncoder;

public class RedisResultSetSimple extends RedisBaseResultSet {

    private static final Log log = Log.getLog(RedisResultSetSimple.class);

    /**
     * The original reply, kept so fillMetaData can give a map reply two columns and every other
     * reply one.
     */
    private final Object resultSet;
    private final List<Object> outputLines = new ArrayList<>();

    private final OutputAttribute outputAttribute = new OutputAttribute(RedisConstants.ATTR_OUTPUT, 0, 1, DBPDataKind.OBJECT);
    private boolean isJson;

    public RedisResultSetSimple(RedisBaseStatement statement, Object resultSet, long offset)
    {
        super(statement);
        this.resultSet = resultSet;
        if (offset > 0) {
            // Sets the counter one before the first wanted row so that the first nextRow lands on
            // it: offset 3 gives rowNumber 2, and nextRow then moves to element 3 of outputLines.
            rowNumber = (int) (offset - 1);
        }

        StringBuilder result = new StringBuilder();
        if (resultSet instanceof String) {
            // readLine accepts \n, \r and \r\n, and the lines are rejoined with the platform
            // separator. Every line is kept, leading empty ones too. The whole text stays one row.
            try (BufferedReader in = new BufferedReader(new StringReader((String) resultSet))) {
                for (boolean firstLine = true; ; firstLine = false) {
                    String line = in.readLine();
                    if (line == null) {
                        break;
                    }
                    if (!firstLine) {
                        result.append(System.lineSeparator());
                    }
                    result.append(line);
                }
            } catch (IOException e) {
                log.error(e);
            }
            outputLines.add(result.toString());
        } else if (resultSet instanceof Collection) {
            outputLines.addAll((Collection<?>) resultSet);
        } else if (resultSet instanceof Map) {
            outputLines.addAll(((Map<?, ?>)resultSet).entrySet());
        } else if (resultSet != null) {
            outputLines.add(resultSet);
        }
    }

    @Override
    public Object getAttributeValue(int index) throws DBCException
    {
        // The counter must sit on an existing row, which holds once nextRow has returned true.
        if (rowNumber < 0) {
            throw new DBCException("Raw wasn't fetched");
        }
        if (rowNumber >= outputLines.size()) {
            throw new DBCException("Out of data");
        }
        Object rowValue = outputLines.get(rowNumber);
        // Map entries come only from map replies; index 0 is the entry key and 1 its value, while
        // every other row has a single column.
        if (rowValue instanceof Map.Entry) {
            if (index == 0) {
                rowValue = ((Map.Entry<?, ?>) rowValue).getKey();
            } else if (index == 1) {
                rowValue = ((Map.Entry<?, ?>) rowValue).getValue();
            } else {
                throw new DBCException("Index " + index + " out of range (<=1)");
            }
        } else if (index > 0) {
            throw new DBCException("Index " + index + " out of range (<=0)");
        }
        // Convert byte array to string

        if (rowValue instanceof byte[]) {
            // Binary replies become text here, so a byte[] is never handed to the caller.
            rowValue = SafeEncoder.encode((byte[]) rowValue);
        }
        // The JSON wrap comes after decoding, so byte replies are wrapped too; values that are not
        // strings pass through unchanged.
        if (isJson && rowValue instanceof String) {
            rowValue = new RedisContentJSON(getSession().getExecutionContext(), (String) rowValue);
        }
        return rowValue;
    }

    @Override
    public Object getAttributeValue(String name) throws DBCException
    {
        // Both names refer to the first column; asking for the value on a row that is not a map
        // entry raises the index error from getAttributeValue(int).
        if (name.equals(RedisConstants.ATTR_OUTPUT) || name.equals(RedisConstants.ATTR_NAME)) {
            return getAttributeValue(0);
        }

        if (name.equals(RedisConstants.ATTR_VALUE)) {
            return getAttributeValue(1);
        }
        throw new DBCException("Attribute '" + name + "' not supported");
    }

    @Override
    public boolean nextRow() throws DBCException
    {
        // Past the end the counter stops growing, so repeated calls keep returning false.
        if (rowNumber >= outputLines.size()) {
            return false;
        }
        rowNumber++;
        return rowNumber < outputLines.size();
    }

    @Override
    public boolean moveTo(int position) throws DBCException
    {
        // -1 is the position before the first row and size() the one after the last; both are
        // accepted, but attribute reads fail until nextRow brings the counter onto a row.
        if (position < -1 || position > outputLines.size()) {
            return false;
        }
        rowNumber = position;
        return true;
    }

    @Override
    protected void fillMetaData(List<DBCAttributeMetaData> attributes) {
        if (resultSet instanceof Map) {
            attributes.add(new OutputAttribute(RedisConstants.ATTR_NAME, 0, 1, DBPDataKind.OBJECT));
            attributes.add(new OutputAttribute(RedisConstants.ATTR_VALUE, 1, 1, DBPDataKind.OBJECT));
        } else {
            attributes.add(outputAttribute);
        }
    }

    public boolean isJson() {
        return isJson;
    }

    public void setJson(boolean json) {
        isJson = json;
    }
}
