/*
 * Holds the Locate view type's coordinate fields, key field, object id field, additional fields,
 * SRID and normalization flag, read once in the constructor and returned unchanged by the getters.
 */
package com.esri.ads2.queries.impl.locate;

import com.esri.ads.dialect.advancedCapabilities.ILocateParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.view.viewtypes.impl.Locate;

import java.util.List;

/**
 * {@link ILocateParameters} implementation.
 */
public class LocateParameters implements ILocateParameters {

	private final IField latitude;

	private final IField longitude;

	private final List<IField> additionalFields;

	private final int srid;

	private final IField oidField;

	private final boolean isNormalized;

	private final IField keyField;

	/**
	 * Each value is read from the view type once; the additional-fields list is kept as the same
	 * object the view type returned, so later changes to that list show through
	 * getAdditionalFields().
	 */
	public LocateParameters(Locate viewType) {
		latitude = viewType.getLattitude();
		longitude = viewType.getLongitude();
		srid = viewType.getSRID();
		additionalFields = viewType.getAdditionalFields();
		oidField = viewType.getObjectIdField();
		isNormalized = viewType.isNormalized();
		keyField = viewType.getKeyField();
	}

	@Override
	public IField getKeyField() {
		return keyField;
	}

	@Override
	public IField getLonField() {
		return longitude;
	}

	@Override
	public List<IField> getAdditionalFields() {
		return additionalFields;
	}

	@Override
	public IField getLatField() {
		return latitude;
	}

	@Override
	public int getSRID() {
		return srid;
	}

	@Override
	public IField getOidField() {
		return oidField;
	}

	@Override
	public boolean isNormalized() {
		return isNormalized;
	}
}
