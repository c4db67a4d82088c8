/*
 * Describes a join of two SourceDatabase sides as a Jackson-serializable value: the constructor
 * binds the JSON properties, the annotated getters write them back, and getColumns derives the
 * joined column list. equals compares both sides, the join type, the conditions and the renamed
 * columns, while hashCode uses only the non-side parts.
 */
package com.esri.insights.jdbc;

import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class SourceJoin<Q extends QuerySpec> implements SourceDatabase<Q> {

    protected final Q querySpec;
    protected final SourceDatabase<Q> leftSource;
    protected final SourceDatabase<Q> rightSource;
    protected final JoinParameters.JoinType joinType;
    protected final List<JoinParameters.JoinCondition> joinConditions;
    protected final Map<String, String> renamedColumns;

    public SourceJoin(@JsonProperty("querySpec") Q querySpec,
                      @JsonProperty("leftSource") SourceDatabase<Q> leftSource,
                      @JsonProperty("rightSource") SourceDatabase<Q> rightSource,
                      @JsonProperty("joinType") JoinParameters.JoinType joinType,
                      @JsonProperty("joinConditions") List<JoinParameters.JoinCondition> joinConditions,
                      @JsonProperty("renamedColumns") Map<String, String> renamedColumns) {
        this.querySpec = querySpec;
        this.leftSource = leftSource;
        this.rightSource = rightSource;
        this.joinType = joinType;
        this.joinConditions = ListUtils.newList(joinConditions);
        this.renamedColumns = ListUtils.newMap(renamedColumns);
    }

    @Override
    public Q getQuerySpec(IdentifierEnquoter enquoter) {
        return querySpec;
    }

    /**
     * Jackson reads properties through getters without parameters, so this private getter carries
     * the querySpec property, which the public method taking an enquoter cannot.
     */
    @JsonProperty("querySpec")
    private Q getQuerySpec() {
        return querySpec;
    }

    @Override
    @JsonIgnore
    public List<String> getColumns() {
        // Each right-side column is passed through renamedColumns.get before merging, so right
        // columns appear only under the names the map gives them, while left columns keep theirs.
        return ListUtils.merge(leftSource.getColumns(), rightSource.getColumns().stream().map(renamedColumns::get));
    }

    @JsonProperty("leftSource")
    public SourceDatabase<Q> getLeftSource() {
        return leftSource;
    }

    @JsonProperty("rightSource")
    public SourceDatabase<Q> getRightSource() {
        return rightSource;
    }

    @JsonProperty("joinType")
    public JoinParameters.JoinType getJoinType() {
        return joinType;
    }

    @JsonProperty("joinConditions")
    public List<JoinParameters.JoinCondition> getJoinConditions() {
        return joinConditions;
    }

    @JsonProperty("renamedColumns")
    public Map<String, String> getRenamedColumns() {
        return renamedColumns;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SourceJoin)) return false;
        SourceJoin<?> that = (SourceJoin<?>) o;
        boolean leftSourcesEqual;
        // rootsEqual replaces equals only when both left sides are SourceSql; if only one of them
        // is, plain equals decides.
        if (getLeftSource() instanceof SourceSql && that.getLeftSource() instanceof SourceSql) {
            leftSourcesEqual = getLeftSource().rootsEqual(that.getLeftSource());
        } else {
            leftSourcesEqual = getLeftSource().equals(that.getLeftSource());
        }
        boolean rightSourcesEqual;
        // The right sides follow the same rule as the left sides.
        if (getRightSource() instanceof SourceSql && that.getRightSource() instanceof SourceSql) {
            rightSourcesEqual = getRightSource().rootsEqual(that.getRightSource());
        } else {
            rightSourcesEqual = getRightSource().equals(that.getRightSource());
        }
        // Two joins that differ only in their query spec compare equal.
        return leftSourcesEqual && rightSourcesEqual &&
                getJoinType() == that.getJoinType() &&
                getJoinConditions().equals(that.getJoinConditions()) &&
                Objects.equals(getRenamedColumns(), that.getRenamedColumns());
    }

    @Override
    public int hashCode() {
        // querySpec is left out here as well, matching equals. The sources are left out too, since
        // SourceSql sides are compared with rootsEqual, which their hash codes need not follow.
        return Objects.hash(getJoinType(), getJoinConditions(), getRenamedColumns());
    }
}
