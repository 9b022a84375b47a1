/*
 * Holds the JDBC connection that a job works on.
 */
package ru.seltevo.common.sql;

import java.sql.Connection;

public class ConnectionSet
{
    private final Connection connection;

    public ConnectionSet(final Connection connection)
    {
        this.connection = connection;
    }

    public Connection getConnection()
    {
        return connection;
    }
}
