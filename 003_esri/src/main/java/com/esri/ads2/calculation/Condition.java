package com.esri.ads2.calculation;

import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.calculation.IConditionOperator;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;
import com.esri.ads.dialect.featurelayer.calculation.SpatialOperators;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A condition operator applied to terms.
 */
public class Condition extends Expression implements ICondition {

    public Condition(IConditionOperator operator, ITerm... terms) {
        super(operator, terms);
    }

    @Override
    public IConditionOperator getOperator() {
        return (IConditionOperator) this.operator;
    }

    @Override
    public ITerm[] getTerms() {
        return terms;
    }

    /**
     * All the given conditions ANDed; nulls are left out. A single Condition is returned as it
     * is, and none gives null.
     */
    public static Condition conjunction(Collection<ICondition> conditions) {
        List<ICondition> present = conditions.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (present.isEmpty()) {
            return null;
        }
        if (present.size() == 1 && present.get(0) instanceof Condition) {
            return (Condition) present.get(0);
        }
        return new Condition(ConditionOperators.AND, present.toArray(new ITerm[0]));
    }

    /**
     * True for a spatial relation, and for a condition over conditions of which one is spatial.
     */
    public static boolean isSpatial(ICondition condition) {
        if (condition.getOperator() instanceof SpatialOperators) {
            return true;
        }
        for (ITerm term : condition.getTerms()) {
            if (term instanceof ICondition && isSpatial((ICondition) term)) {
                return true;
            }
        }
        return false;
    }
}
