/*
 * Collects the names of the fields referenced anywhere in an expression tree.
 */
package com.esri.insights.sqlserver.utils;

import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.FieldReference;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

public interface Expressions {

    static Set<String> fieldsInExpression( Expression e ) {
        Deque<Expression> deque = new ArrayDeque<>();
        deque.add( e );
        Set<String> fields = new HashSet<>();
        // pop takes from the head while addAll appends at the tail, so nodes are visited
        // breadth-first; the set keeps a field referenced twice, as in a + a, only once.
        while ( !deque.isEmpty() ) {
            Expression current = deque.pop();
            if ( current instanceof FieldReference ) {
                FieldReference fr = (FieldReference) current;
                fields.add( fr.getName() );
            }
            deque.addAll( current.getChildren() );
        }
        return fields;
    }

}
