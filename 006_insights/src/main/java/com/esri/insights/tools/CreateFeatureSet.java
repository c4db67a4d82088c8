/*
 * Copies every remaining row of a JDBC result set into a FeatureSet of attribute-only features.
 * Each listed field is read by its internal name with a getter chosen by field type. The same
 * field collection then supplies the FeatureSet's field descriptors, so attribute keys and
 * descriptor names line up. Any SQLException, from moving the cursor or reading a column, is
 * rethrown as RuntimeException.
 */
package com.esri.insights.tools;

import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.tools.adddata.FeatureSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CreateFeatureSet {

    /**
     * The result set is consumed up to its end; each row becomes one feature whose attribute map
     * is keyed by internal field name.
     */
    public static FeatureSet create(ResultSet rs, Collection<? extends Dataset.Field> fields) {
        List<FeatureLayer.Feature> featureList = new ArrayList<>();
        try {
            while (rs.next()) {
                FeatureLayer.Feature feature = new FeatureLayer.Feature();
                Map<String, Object> attributes = new HashMap<>();
                fields.forEach(f -> {
                            String column = f.getInternalName();
                            try {
                                Object value;
                                switch (f.getType()) {
                                    case esriFieldTypeInteger:
                                    case esriFieldTypeOID:
                                    case esriFieldTypeSmallInteger:
                                        // JDBC getInt and getDouble return 0 for SQL NULL, so null
                                        // numeric columns arrive as 0 rather than null.
                                        value = rs.getInt(column);
                                        break;
                                    case esriFieldTypeSingle:
                                    case esriFieldTypeDouble:
                                        value = rs.getDouble(column);
                                        break;
                                    case esriFieldTypeDate:
                                        java.sql.Date date = rs.getDate(column);
                                        // Dates become epoch milliseconds via getTime; a NULL
                                        // column stays null instead of throwing.
                                        value = date == null ? null : date.getTime();
                                        break;
                                    case esriFieldTypeGlobalID:
                                    // GlobalID and every type not listed above, strings included,
                                    // are read as text.
                                    default:
                                        value = rs.getString(column);
                                }
                                attributes.put(f.getInternalName(), value);
                            } catch (SQLException e) {
                                // The forEach lambda cannot throw checked exceptions, so the
                                // SQLException is wrapped here and escapes the row loop unchanged.
                                throw new RuntimeException(e);
                            }
                        }
                );
                feature.attributes = attributes;
                featureList.add(feature);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        FeatureSet featureSet = new FeatureSet();
        featureSet.features = featureList;
        featureSet.fields = generateFields(fields);
        return featureSet;
    }

    /**
     * Builds one FeatureClass.Field per dataset field from its internal name, alias and type,
     * keeping the collection's iteration order.
     */
    public static List<FeatureClass.Field> generateFields(Collection<? extends Dataset.Field> fields) {
        List<FeatureClass.Field> outFields = fields.stream()
                .map((field) -> new FeatureClass.Field(field.getInternalName(), field.getAlias(), field.getType()))
                .collect(Collectors.toList());
        return outFields;
    }
}
