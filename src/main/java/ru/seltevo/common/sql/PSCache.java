/*
 * Prepares each query text once on its connection and keeps the statement for later calls.
 */
package ru.seltevo.common.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class PSCache
{
    private final Connection connection;

    private final Map<String, PreparedStatement> statements = new HashMap<>();

    public PSCache(final Connection connection)
    {
        this.connection = connection;
    }

    /**
     * Binds the params in order to the kept statement for the query and runs it.
     */
    public ResultSet execute(final String query, final Object... params)
        throws SQLException
    {
        PreparedStatement ps = statements.get(query);
        if (ps == null) {
            ps = connection.prepareStatement(query);
            statements.put(query, ps);
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps.executeQuery();
    }

    /**
     * Closes the kept statements; the connection stays open.
     */
    public void close()
        throws SQLException
    {
        for (PreparedStatement ps : statements.values()) {
            ps.close();
        }
        statements.clear();
    }
}
