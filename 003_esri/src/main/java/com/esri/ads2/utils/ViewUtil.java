package com.esri.ads2.utils;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.AdvancedViewField;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;

import java.util.List;
import java.util.Optional;

/**
 * Lookups of view fields by name and typed reads of view parameters.
 */
public final class ViewUtil {

    private ViewUtil() {
    }

    /**
     * The first field with that name, or null.
     */
    public static IField getFieldByName(List<IField> fields, String name) {
        if (fields == null || name == null) {
            return null;
        }
        return fields.stream().filter(f -> name.equals(f.getName())).findFirst().orElse(null);
    }

    public static IField getFieldByName(IAbstractView view, String name) {
        return getFieldByName(view.getFields(), name);
    }

    /**
     * A field of the advanced view standing for the named source field, which must exist.
     */
    public static IField getRequiredAdvancedViewField(List<IField> fields, String fieldName, String parameterName, String viewID) {
        IField field = getFieldByName(fields, fieldName);
        if (field == null) {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_ADVANCED_VIEW_PARAMETER, viewID, parameterName);
        }
        return new AdvancedViewField(field.getName(), field.getAlias(), field.getType());
    }

    /**
     * The parameter's value as the given type; a missing parameter is an error of the view.
     */
    public static <T> T getRequiredViewProperty(IPropertySet properties, String viewID, String name, Class<T> type) {
        return getOptionalViewProperty(properties, name, type)
                .orElseThrow(() -> new ADSInternalException(MessageCodes.ADS_INVALID_ADVANCED_VIEW_PARAMETER, viewID, name));
    }

    /**
     * The parameter's value as the given type, if it is set. Text, numbers and booleans are
     * converted; any other type must match the stored value.
     */
    public static <T> Optional<T> getOptionalViewProperty(IPropertySet properties, String name, Class<T> type) {
        if (properties.get(name) == null) {
            return Optional.empty();
        }
        Object value;
        if (type == String.class) {
            value = properties.getString(name);
        } else if (type == Integer.class) {
            value = properties.getInteger(name);
        } else if (type == Double.class) {
            value = properties.getDouble(name);
        } else if (type == Boolean.class) {
            value = properties.getBoolean(name);
        } else {
            value = properties.get(name);
        }
        return Optional.of(type.cast(value));
    }
}
