/*
 * Declares one operation that combines two PostgresDataset inputs into a new PostgresDataset,
 * using a join type and one key field from each side.
 */
package com.esri.insights.connectors.postgresql.base.tools.toolutils;

import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;

import java.util.Collection;

public interface ISpatialJoinService {
    /**
     * Field renames are accepted only for the left input; the signature takes no renames for the
     * right input.
     */
    PostgresDataset join(PostgresDataset leftDataset, PostgresDataset rightDataset,
        JoinParameters.JoinType joinType, PostgresField joinFieldLeft, PostgresField joinFieldRight, Collection<JoinParameters.FieldRename> origFieldRenameMapLeft);
}
