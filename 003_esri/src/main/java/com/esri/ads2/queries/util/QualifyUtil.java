package com.esri.ads2.queries.util;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.featurelayer.ICatalogEntity;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.featurelayer.IViewField;
import com.esri.ads.dialect.featurelayer.IViewFieldInfo;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.functions.QualifyFunction;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.CatalogEntity;
import com.esri.ads2.dialect.impl.RelationalCatalogDelegate;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Quotes identifiers with the dialect's quoting and builds dotted names of tables and columns.
 */
public class QualifyUtil {

    private final QualifyFunction qualifyFunction;

    public QualifyUtil(FunctionDialect dialect) {
        this.qualifyFunction = dialect.getQualifyFunction();
    }

    public SQLPart qualify(String name) {
        return qualifyFunction.qualify(name);
    }

    /**
     * alias.name, both quoted.
     */
    public SQLPart qualify(String alias, String name) {
        return combineWithDots(alias, name);
    }

    /**
     * Each part quoted, joined with dots.
     */
    public SQLPart combineWithDots(String... parts) {
        return new Expression(Arrays.stream(parts)
                .map(part -> qualifyFunction.qualify(part).SQL())
                .collect(Collectors.joining(".")));
    }

    /**
     * The column of a catalog field, quoted, without its table.
     */
    public SQLPart catalogColumnName(ICatalogFieldInfo fieldInfo) {
        return qualify(catalogParts(fieldInfo)[2]);
    }

    public SQLPart fullColumn(ICatalogFieldInfo fieldInfo) {
        String[] parts = catalogParts(fieldInfo);
        return combineWithDots(parts[0], parts[1], parts[2]);
    }

    public SQLPart fullTable(ICatalogFieldInfo fieldInfo) {
        String[] parts = catalogParts(fieldInfo);
        return combineWithDots(parts[0], parts[1]);
    }

    /**
     * schema.table of a catalog entity; any other entity is referred to by its name.
     */
    public SQLPart fullEntity(IEntity entity) {
        if (entity instanceof ICatalogEntity) {
            String[] parts = entityParts((ICatalogEntity) entity);
            return combineWithDots(parts);
        }
        return qualify(entity.getName());
    }

    /**
     * The column a view field reads from its view entity: the name of the referenced field.
     */
    public SQLPart entityColumn(IViewField field) {
        return qualify(((IViewFieldInfo) field.getFieldInfo()).getFieldId());
    }

    /**
     * entity.column of an entity field: the column it reads, under its entity's name.
     */
    public SQLPart entityField(IEntityField field) {
        return combineWithDots(field.getEntity().getName(), entityFieldColumn(field));
    }

    /**
     * The column an entity field reads from its entity: a catalog column, or the field of the
     * nested view (its geometry field, for a geometry field on a view entity).
     */
    public static String entityFieldColumn(IEntityField field) {
        if (field instanceof IGeometryField && field.getEntity() instanceof IViewEntity) {
            return ((IViewEntity) field.getEntity()).getView().getGeometryField().getName();
        }
        if (field.getFieldInfo() instanceof IViewFieldInfo) {
            return ((IViewFieldInfo) field.getFieldInfo()).getFieldId();
        }
        return catalogParts((ICatalogFieldInfo) field.getFieldInfo())[2];
    }

    /**
     * Schema, table and column of a catalog field, from its sql properties when it has them and
     * from its catalog id otherwise.
     */
    private static String[] catalogParts(ICatalogFieldInfo fieldInfo) {
        if (fieldInfo instanceof IPropertySet) {
            IPropertySet properties = (IPropertySet) fieldInfo;
            String column = properties.getString("sqlColumn");
            String table = properties.getString("sqlTable");
            String schema = properties.getString("sqlSchema");
            if (column != null && table != null && schema != null) {
                return new String[] {schema, table, column};
            }
        }
        return RelationalCatalogDelegate.unescapeEntity(fieldInfo.getCatalogId());
    }

    private static String[] entityParts(ICatalogEntity entity) {
        IEntityInfo entityInfo = entity.getEntityInfo();
        if (entityInfo instanceof IPropertySet) {
            IPropertySet properties = (IPropertySet) entityInfo;
            String table = properties.getString("sqlTable");
            String schema = properties.getString("sqlSchema");
            if (table != null && schema != null) {
                return new String[] {schema, table};
            }
        }
        String catalogId = entityInfo != null ? entityInfo.getCatalogId() : ((CatalogEntity) entity).getCatalogId();
        return RelationalCatalogDelegate.unescapeEntity(catalogId);
    }
}
