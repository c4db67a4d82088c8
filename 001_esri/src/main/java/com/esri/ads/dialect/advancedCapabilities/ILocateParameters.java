/*
 * Names latitude, longitude, key and object id fields, an SRID, extra fields and a normalized
 * flag.
 */
package com.esri.ads.dialect.advancedCapabilities;

import com.esri.ads.dialect.featurelayer.IField;

import java.util.List;

public interface ILocateParameters {
    IField getLatField();

    int getSRID();

    IField getLonField();

    List<IField> getAdditionalFields();

    IField getOidField();

    boolean isNormalized();

    IField getKeyField();
}
