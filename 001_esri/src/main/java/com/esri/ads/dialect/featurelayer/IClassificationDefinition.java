/*
 * Describes a classification by type, method, classification field, normalization field and type,
 * and unique-value fields. Each deprecated String getter has a typed enum getter beside it.
 */
package com.esri.ads.dialect.featurelayer;

import java.util.List;

public interface IClassificationDefinition {

    @Deprecated
    String getType();

    esriClassificationType getTypeValue();

    String getClassificationField();

    @Deprecated
    String getClassificationMethod();

    esriClassificationMethod getClassificationMethodValue();

    String getNormalizationField();

    @Deprecated
    String getNormalizationType();

    esriNormalizationType getNormalizationTypeValue();

    List<String> getUniqueValueFields();
}
