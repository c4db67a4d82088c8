/*
 * Holds static HANA helpers. safeDelete builds a DROP TABLE statement for a quoted table name and
 * runs it through the given SQLRunner. An InsightsException from that call is logged at info level
 * instead of being thrown.
 */
package com.esri.insights.saphana.db;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.saphana.IdentifierEnquoterHANA;

import java.text.MessageFormat;

/**
 * Utilities to support HANA DB operations
 */
public final class DBUtils {
    private static final Logger LOG = LoggerFactory.getLogger(DBUtils.class);

    private DBUtils() {
    }

    public static void safeDelete(CatalogTable tableName, SQLRunner hanaRunner) {
        MessageFormat form = new MessageFormat("DROP TABLE {0}");
        // The HANA enquoter quotes the table identifier before MessageFormat puts it into the
        // statement.
        String dropTableSql = form.format(new Object[]{IdentifierEnquoterHANA.ENQUOTER.enquote(tableName)});
        try {
            // A no-op cancellation service is passed, so the caller cannot cancel the drop. If it
            // fails, for example because the table does not exist, the error is only logged and
            // the method returns normally.
            hanaRunner.execute(dropTableSql, CancellationService.noop());
        } catch (InsightsException e) {
            LOG.info("Drop table command failed", e);
        }
    }

}
