/*
 * Recognises table names of geodatabase system and helper tables by matching them against two
 * fixed, case-insensitive regular expressions. One check applies the built-in list of system table
 * names on every call. The other applies a list of numbered and suffixed helper-table shapes, and
 * it runs only when a settings flag, read on each call, is true. Both checks use find, so the
 * result depends on the ^ and $ anchors inside each alternative.
 */
package com.esri.insights.connectors;

import com.esri.insights.api.SettingsProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GDBTablesUtils {
    private static final String GDB_SDE_SYS_TABLES_REGEX = "^gdb_conflicts$|^gdb_itemrelationships$|^gdb_itemrelationshiptypes$|^gdb_items$|^gdb_itemtypes$|^gdb_locks$|^gdb_replicalog$|^gdb_tables_last_modified$|^(sde_|gdb_)archives$|^(sde_|gdb_)?branch_tables_modified$|^(sde_|gdb_)?branches$|^(sde_|gdb_)?column_registry$|^(sde_)?compress_log$|^sde_coordinate_systems$|^(sde_|gdb_)?dbtune$|^(sde_|gdb_)?geometry_columns$|^(sde_|gdb_)?layer_locks$|^(sde_|gdb_)?layers$|^(sde_)?lineages_modified$|^(sde_|gdb_)?multibranch_(table|tables)$|^(sde_)?mvtables_modified$|^sde_object_ids$|^(sde_|gdb_)?object_locks$|^(sde_|gdb_)?process_information$|^(sde_|gdb_)?raster_columns$|^(sde_|gdb_)?server_config$|^(sde_|gdb_)?spatial_references$|^(sde_)?state_lineages$|^(sde_)?state_locks$|^(sde_)?states$|^(sde_|gdb_)?table_locks$|^(sde_|gdb_)?table_registry$|^(sde_)?tables_last_edit_time$|^(gdb_)?(sde_)?tables_modified$|^(sde_|gdb_)?version$|^(sde_)?versions$|^(sde_|gdb_)?locators$|^(sde_|gdb_)?metadata$|^sde_layer_stats$|^sde_logfile_pool$|^SDE_LOGFILES|^SDE_LOGFILE_DATA|^sde_xml_columns$|^sde_xml_index_tags$|^sde_xml_indexes$|^st_geometry_columns$|^st_spatial_references$|^sde_generate_guid$|^ST_SPATIAL_REFERENCE_SYSTEMS$|^ST_COORDINATE_SYSTEMS$|^ST_GEOMETRY_INDEX$|^ST_PARTITION_INDEX$|^GDB_ITEMRELATIONSHIPS_VW$|^GDB_ITEMS_VW$|^INSTANCES$|^USER_ST_GEOMETRY_COLUMNS_V$|^USER_ST_GEOM_INDEX_V$|^ALL_ST_GEOMETRY_COLUMNS_V$|^SDE_generate_guid$";
    /**
     * Alternatives are joined with '|' and each carries its own ^; a few lack $ and so match as
     * prefixes, e.g. '^n_[0-9]+_e[0-9]+' accepts 'n_5_e12x'. '^.+_H$' accepts any name ending in
     * '_H', and once compiled case-insensitively '_h' as well.
     */
    private static final String GDB_ADDITIONAL_SYS_TABLES_REGEX = String.join("|",
            "^(view_)?(i|s|f|a|d|SDE_GEOMETRY|sde_session|pg_temp_)[0-9]+$",
            "^(##)?keyset_[0-9]+(_sde)?$",
            "^.+_H$",
            "^(SDE_XML_DOC|SDE_XML_IDX)[0-9]+$",
            "^(view_)?(sde_aux|sde_blk|sde_bnd|sde_ras|sde_vat)_[0-9_]+$",
            "^(view_)?sde_vat_[0-9_]+_[0-9_]+$",
            "^n_[0-9]+_(desc|edgeweight|junctionwesight|props|topology|turnweight)$",
            "^nd_[0-9]+_(dirtyareas|dirtyobjects)$",
            "^n_[0-9]+_e[0-9]+|^n_[0-9]+_(edesc|estatus|etopo|flodir|j[01]|jdesc|jstatus|jtopo|jtopo2|props|t[0-9]+|tdefn|tdefn2|tdesc|tstatus)$",
            "^(u)?n_[0-9]+_(tmp)?(aggregations|associations|attributeoverrides|connectivityoverrides|containers|diagrams|dirtyareas|edgeweights|edges|eidmappings|elementassociations|junctions|lineerrors|pointerrors|polygonerrors|props|relations|rules|subnetworks|systemjunctions|templates|topology|weightdefs|junctionweight)$",
            "^(sch_dataset|sch_release|sch_uniqueid)$",
            "^sch[0-9]+_(clsentry|datasrc|diaclass|eltclass|folder)$",
            "^sch[0-9]+(a|d|e|r)_.*$",
            "^t_[0-9]+_(dirtyareas|lineerrors|pointerrors|polyerrors)$",
            "^dtm_[0-9]+_(compositetiles|dirtyarea|embed_[0-9]+|insidetiles|mrfc|props)$",
            "^amd_.+_(ana|art|bnd|cat|cca|che|csl|log|ovr|sml|str|sts)$"
    );

    /**
     * The whole alternation sits inside (?i:...), so 'GDB_ITEMS' and 'gdb_items' both match;
     * '^SDE_LOGFILES' and '^SDE_LOGFILE_DATA' have no $ and so also match longer names that start
     * with them.
     */
    private static final Pattern GDB_SDE_SYS_TABLES_PATTERN = Pattern.compile("(?i:^gdb_conflicts$|^gdb_itemrelationships$|^gdb_itemrelationshiptypes$|^gdb_items$|^gdb_itemtypes$|^gdb_locks$|^gdb_replicalog$|^gdb_tables_last_modified$|^(sde_|gdb_)archives$|^(sde_|gdb_)?branch_tables_modified$|^(sde_|gdb_)?branches$|^(sde_|gdb_)?column_registry$|^(sde_)?compress_log$|^sde_coordinate_systems$|^(sde_|gdb_)?dbtune$|^(sde_|gdb_)?geometry_columns$|^(sde_|gdb_)?layer_locks$|^(sde_|gdb_)?layers$|^(sde_)?lineages_modified$|^(sde_|gdb_)?multibranch_(table|tables)$|^(sde_)?mvtables_modified$|^sde_object_ids$|^(sde_|gdb_)?object_locks$|^(sde_|gdb_)?process_information$|^(sde_|gdb_)?raster_columns$|^(sde_|gdb_)?server_config$|^(sde_|gdb_)?spatial_references$|^(sde_)?state_lineages$|^(sde_)?state_locks$|^(sde_)?states$|^(sde_|gdb_)?table_locks$|^(sde_|gdb_)?table_registry$|^(sde_)?tables_last_edit_time$|^(gdb_)?(sde_)?tables_modified$|^(sde_|gdb_)?version$|^(sde_)?versions$|^(sde_|gdb_)?locators$|^(sde_|gdb_)?metadata$|^sde_layer_stats$|^sde_logfile_pool$|^SDE_LOGFILES|^SDE_LOGFILE_DATA|^sde_xml_columns$|^sde_xml_index_tags$|^sde_xml_indexes$|^st_geometry_columns$|^st_spatial_references$|^sde_generate_guid$|^ST_SPATIAL_REFERENCE_SYSTEMS$|^ST_COORDINATE_SYSTEMS$|^ST_GEOMETRY_INDEX$|^ST_PARTITION_INDEX$|^GDB_ITEMRELATIONSHIPS_VW$|^GDB_ITEMS_VW$|^INSTANCES$|^USER_ST_GEOMETRY_COLUMNS_V$|^USER_ST_GEOM_INDEX_V$|^ALL_ST_GEOMETRY_COLUMNS_V$|^SDE_generate_guid$)");
    private static final Pattern GDB_ADDITIONAL_SYS_TABLES_PATTERN = Pattern.compile("(?i:" + GDB_ADDITIONAL_SYS_TABLES_REGEX + ")");

    private GDBTablesUtils() {
        super();
    }

    /**
     * True when the name is one of the listed system tables, e.g. 'layers', 'sde_layers' and
     * 'GDB_LAYERS' match while 'my_layers' does not.
     */
    public static boolean isSdeGDBTable(String tableName) {
        Matcher matcher = GDB_SDE_SYS_TABLES_PATTERN.matcher(tableName);
        return matcher.find();
    }

    public static boolean isAdditionalGDBTable(String tableName) {
        // With the setting false, this returns false without matching; otherwise names such as
        // 'i12', 'view_s3', 'keyset_7_sde' and 'roads_H' match.
        if (SettingsProvider.getBoolean(SettingsProvider.Setting.NO_GDB_DYNAMIC_SYS_TABLES)) {
            Matcher matcher = GDB_ADDITIONAL_SYS_TABLES_PATTERN.matcher(tableName);
            return matcher.find();
        }
        return false;
    }
}
