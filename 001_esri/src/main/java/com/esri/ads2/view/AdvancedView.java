/*
 * Wraps one source view with an advanced analysis type built from a JSON description, and answers
 * field, geometry and OID questions by delegating to that type. The constructor stores the source
 * view and takes its fields as the catalog. It then builds the type object from typeInfo and asks
 * it once for the output fields, which it keeps. More source views can be registered by id through
 * addRelatedView, and relationship checks search every registered view.
 */
package com.esri.ads2.view;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IAdvancedView;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.esriEntityRelationshipType;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.view.viewtypes.AdvancedType;
import com.esri.ads2.view.viewtypes.impl.BoxPlot;
import com.esri.ads2.view.viewtypes.impl.Buffer;
import com.esri.ads2.view.viewtypes.impl.Centroid;
import com.esri.ads2.view.viewtypes.impl.FindNearest;
import com.esri.ads2.view.viewtypes.impl.Histogram;
import com.esri.ads2.view.viewtypes.impl.Locate;
import com.esri.ads2.view.viewtypes.impl.OLSMatrices;
import com.esri.ads2.view.viewtypes.impl.RegressionStats;
import com.esri.ads2.view.viewtypes.impl.TimeSeries;
import com.esri.ads2.view.viewtypes.impl.Trendline;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdvancedView implements IAdvancedView {

	private List<IField> staticFields;
	private String id;
    private String viewID;
    private AdvancedType viewType;
    /**
     * Registered source views keyed by their own id, with the primary view put in first.
     */
    private Map<String, IAbstractView> views = new HashMap<>();
    private IAbstractView view;
    protected List<IField> catalogFields;
    
    /**
     * Memo of contains() answers per relationship type, filled on the first lookup of each type.
     */
    private final EnumMap<esriEntityRelationshipType, Boolean> containsRelationship =
    	    new EnumMap<>(esriEntityRelationshipType.class);

    public AdvancedView(JSONObject typeInfo, IAbstractView view, String id) {
    	this.id = id;
        viewID = view.getId();
        views.put(view.getId(), view);
        catalogFields = view.getFields();
        this.view = view;
        // The order matters: catalogFields, view and id must be set before getTypeView runs,
        // because it passes those fields, not the constructor parameters, to the type
        // constructors, and viewType must exist before getFields can build the output list.
        viewType = getTypeView(typeInfo);
        staticFields = getFields(); //call get fields to build static fields member variable
    }

    @Override
    public List<IField> getFields() {
    	// Builds the list from the type only while nothing non-empty is cached, so an empty result
    	// from describeFields is requested again on each call; with no type, the current value,
    	// possibly null, is returned.
    	if (staticFields == null || staticFields.isEmpty()) {
    		if(viewType != null) {
                staticFields = viewType.describeFields();                                              
            }
    	}
    	return staticFields;     
    }
    
    public List<IField> getCatalogFields() {
    	return catalogFields;
    }
    
    public AdvancedType getViewType() {
    	return viewType;
    }
    
    public IAbstractView getView() {
    	// Reads the primary view from the map by viewID rather than from the view field, so a
    	// related view added under the same id is what comes back.
    	return views.get(viewID);
    }
    
    public void addRelatedView(IAbstractView view) {
    	views.put(view.getId(), view);
    }
    
    public String getRelatedViewID() {
    	// Delegates to the type; the base type answers null unless a subclass overrides it.
    	return viewType.getRelatedViewID();
    }

    public AdvancedType getTypeView(JSONObject typeInfo) {
        AdvancedType pTypeView = null;
        // The type name is matched case-insensitively against the Type constant names, so "Buffer"
        // builds a Buffer; Buffer, FindNearest and Centroid also receive the source view, while
        // the others get only its fields.
        String type = typeInfo.optString("type");
        if (type != null) {
            if (type.equalsIgnoreCase(AdvancedType.Type.HISTOGRAM.toString())) {
                pTypeView = new Histogram(
                        typeInfo,
                        catalogFields,
                        id
                );
            } else if (type.equalsIgnoreCase(AdvancedType.Type.TIMESERIES.toString())) {
                pTypeView = new TimeSeries(
                        typeInfo,
                        catalogFields,
                        id
                );
            } else if (type.equalsIgnoreCase(AdvancedType.Type.BOXPLOT.toString())) {
                pTypeView = new BoxPlot(
                        typeInfo,
                        catalogFields,
                        id
                );
            } else if (type.equalsIgnoreCase(AdvancedType.Type.LOCATE.toString())) {
                pTypeView = new Locate(
                        typeInfo,
                        catalogFields,
                        id
                );
            } else if (type.equalsIgnoreCase(AdvancedType.Type.BUFFER.toString())) {
                pTypeView = new Buffer(
                        typeInfo,
                        catalogFields,
                        id,
                        view
                );
            } else if (type.equalsIgnoreCase(AdvancedType.Type.FINDNEAREST.toString())) {
                pTypeView = new FindNearest(
                        typeInfo,
                        catalogFields,
                        id,
                        view
                );
            } else if (type.equalsIgnoreCase(AdvancedType.Type.REGRESSION.toString())) {
                pTypeView = new Trendline(
                        typeInfo,
                        catalogFields,
                        id
                );
            } else if (type.equalsIgnoreCase(AdvancedType.Type.OLSMATRICES.toString())) {
                pTypeView = new OLSMatrices(
                        typeInfo,
                        catalogFields,
                        id
                );
            } else if (type.equalsIgnoreCase(AdvancedType.Type.REGRESSIONSTATISTICS.toString())) {
                pTypeView = new RegressionStats(
                        typeInfo,
                        catalogFields,
                        id
                );
            } else if (type.equalsIgnoreCase(AdvancedType.Type.CENTROID.toString())) {
                pTypeView = new Centroid(
                        typeInfo,
                        catalogFields,
                        id,
		    		view
                );
            } else {
            	// A name that matches none of the ten constants stops construction with an
            	// invalid-advanced-view-type error carrying this view's id.
            	throw new ADSInternalException(MessageCodes.ADS_INVALID_ADVANCED_VIEW_TYPE, id);
            }
        }
        return pTypeView;
    }

    @Override
    public String getType() {
        // Null only when no type was built; otherwise the enum constant name, such as LOCATE.
        return viewType != null ? viewType.getType().toString() : null;
    }

    @Override
    public IAbstractView getView(String id) {
        return views.get(id);
    }

    @Override
    public IGeometryField getGeometryField() {
        return viewType.getGeometryField();
    }

    @Override
    public IField getObjectIdField() {
        return viewType.getObjectIdField();
    }

    @Override
    public String getId() {
        return id;
    }

	@Override
	public String getOIDFieldName() {
		// Fails with a general error naming the source view id, rather than returning null, when
		// the type has no OID field.
		if(getObjectIdField() == null)
			throw new ADSInternalException(MessageCodes.GENERAL_ERROR, 
					"view " + viewID + " has no OID field");
		return getObjectIdField().getName();
	}
	
	  @Override
	  public boolean contains(esriEntityRelationshipType type){
		  // A cached answer is returned without scanning; otherwise the first registered view that
		  // contains the type ends the search with true, and false is cached only after every view
		  // has said no.
		  if(containsRelationship.containsKey(type))
			  return containsRelationship.get(type);
		   
		  for(IAbstractView vw : views.values())
			  if(vw.contains(type)){
				  containsRelationship.put(type, true);
				  return true;
			  }
		  containsRelationship.put(type, false);
		  return false;
	  }
}
