/*
 * SQLRunner specialisation for the item store database. It supplies its own logger and a
 * keep-alive query, leaves fetch sizes unset, and binds Java arrays as SQL arrays of text, so
 * array-valued parameters such as tag lists can be passed.
 */
package com.esri.insights.desktop.itemstore.itemstore;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.jdbc.SQLRunner;

import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

public class ItemStoreSQLRunner extends SQLRunner {

    private static final Logger LOG = LoggerFactory.getLogger(ItemStoreSQLRunner.class);

    public ItemStoreSQLRunner(DataSource ds) {
        super(ds);
    }

    @Override
    protected InsightsException handleException(SQLException e) {
        return null;
    }

    @Override
    protected Integer getStreamingFetchSize() {
        return null;
    }

    @Override
    protected Integer getFetchSize() {
        return null;
    }

    @Override
    protected String getKeepAliveSQL() {
        return "SELECT 1";
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    protected void setParameter(final int index, final PreparedStatement statement, final Object value) throws SQLException {
        // A non-null array, e.g. String[]{"a","b"}, is bound as one text ARRAY parameter made by
        // the statement's own connection; null and every non-array value fall through to the base
        // class binding.
        if (value != null && value.getClass().isArray()) {
            Array array = statement.getConnection().createArrayOf("text", (Object[]) value);
            statement.setArray(index, array);
        } else {
            super.setParameter(index, statement, value);
        }
    }
}
