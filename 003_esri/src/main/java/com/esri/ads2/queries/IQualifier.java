package com.esri.ads2.queries;

import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.sql.SQLPart;

/**
 * Tells how a query refers to a field or an entity.
 */
public interface IQualifier {

    SQLPart qualify(IField field);

    SQLPart qualify(IEntity entity);
}
