/*
 * Maps a query result to an Envelope. It advances to the first row, reads column 1 as WKB bytes
 * and imports them with the geometry library's WKB operator. It returns the bounding box of the
 * first imported geometry. No row, a null result set or a SQL NULL value raises an "Empty Result"
 * error.
 */
package com.esri.insights.sqlserver.db;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OGCStructure;
import com.esri.core.geometry.OperatorImportFromWkb;
import com.esri.insights.api.InsightsException;
import com.esri.insights.jdbc.SQLRunner;

import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EnvelopeMapper implements SQLRunner.ResultSetTransformer<Envelope> {
    @Override
    public Envelope get(ResultSet rs) throws SQLException {
        if (rs == null || !rs.next()) {
            throw InsightsException.unknown("Empty Result");
        }
        byte[] wkb = rs.getBytes(1);
        // wasNull must follow getBytes, since it reports on the last column read.
        if (rs.wasNull()) {
            throw InsightsException.unknown("Empty Result");
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(wkb);
        OperatorImportFromWkb wkbImporter = OperatorImportFromWkb.local();
        OGCStructure ogcStructure = wkbImporter.executeOGC(0, byteBuffer, null);
        // Only the first entry of m_structures is used; any later entries are ignored.
        Geometry geometry = ogcStructure.m_structures.get(0).m_geometry;
        Envelope envelope = new Envelope();
        // Fills the new, empty envelope with the geometry's bounding extent.
        geometry.queryEnvelope(envelope);

        return envelope;
    }
}
