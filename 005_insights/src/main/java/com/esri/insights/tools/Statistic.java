/*
 * Describes one aggregation over a field and works out the type of its output column.
 */
package com.esri.insights.tools;

import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriStatisticType;

public class Statistic {

    public esriStatisticType type;
    public String field;
    public String outField;

    public Statistic() {
    }

    public Statistic(esriStatisticType type, String field, String outField) {
        this.type = type;
        this.field = field;
        this.outField = outField;
    }

    public esriFieldType getStatFieldType(esriFieldType fieldType) {
        // sum, max and min keep the input type, except that an object id becomes an integer; avg
        // yields double; count and count_distinct yield integer; any other statistic type throws.
        switch (type) {
            case sum:
            case max:
            case min:
                if (fieldType == esriFieldType.esriFieldTypeOID) {
                    return esriFieldType.esriFieldTypeInteger;
                }
                return fieldType;
            case avg:
                return esriFieldType.esriFieldTypeDouble;
            case count:
            case count_distinct:
                return esriFieldType.esriFieldTypeInteger;
        }
        throw new RuntimeException("unknown aggregation");
    }
}
