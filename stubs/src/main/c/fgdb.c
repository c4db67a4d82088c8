/*
 * Stands in for the native file geodatabase library (libfgdb) behind
 * com.esri.insights.fgdbparser.upload.FgdbInterface: its six native methods, written for this
 * project on GDAL's OpenFileGDB driver. Built by build.sh beside this file; FgdbInterface loads it
 * from the directory named by -Dfgdb.library.path.
 *
 * A table is described as an FgdbTable: the ObjectID field first, then the attribute fields in
 * file order, then the geometry field; each record lists its values in the same order. Geometries
 * are handed to UploadFgdbWriter.transformGeometry as shape buffers.
 */
#include <jni.h>
#include <gdal.h>
#include <ogr_api.h>
#include <ogr_srs_api.h>
#include <cpl_conv.h>
#include <cpl_string.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>

#define TABLE "com/esri/insights/fgdbparser/model/FgdbTable"
#define COMMON_TABLE "com/esri/insights/api/fileoperations/CommonTable"
#define FIELD_BUILDER "com/esri/insights/api/fileoperations/TableField$TableFieldBuilder"

/* An open table: the FgdbTable it reads for and the feature read ahead by hasNextRecord. */
typedef struct Reader {
  jobject table;
  GDALDatasetH dataset;
  OGRLayerH layer;
  OGRFeatureH next;
  struct Reader *link;
} Reader;

static Reader *readers;

static void throwIOException(JNIEnv *env, const char *message) {
  jclass cls = (*env)->FindClass(env, "java/io/IOException");
  if (cls != NULL) {
    (*env)->ThrowNew(env, cls, message);
  }
}

static GDALDatasetH openDataset(JNIEnv *env, jstring path) {
  const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
  const char *drivers[] = {"OpenFileGDB", NULL};
  GDALDatasetH dataset;
  GDALAllRegister();
  dataset = GDALOpenEx(cpath, GDAL_OF_VECTOR | GDAL_OF_READONLY, drivers, NULL, NULL);
  if (dataset == NULL) {
    char message[1024];
    snprintf(message, sizeof message, "Could not open file geodatabase %s: %s", cpath, CPLGetLastErrorMsg());
    throwIOException(env, message);
  }
  (*env)->ReleaseStringUTFChars(env, path, cpath);
  return dataset;
}

/* A Java string from UTF-8 bytes (NewStringUTF takes modified UTF-8 only). */
static jstring newString(JNIEnv *env, const char *utf8) {
  jsize length = (jsize) strlen(utf8);
  jbyteArray bytes = (*env)->NewByteArray(env, length);
  jclass cls = (*env)->FindClass(env, "java/lang/String");
  jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
  (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) utf8);
  return (jstring) (*env)->NewObject(env, cls, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

static jobject enumValue(JNIEnv *env, const char *className, const char *name) {
  char signature[256];
  jclass cls = (*env)->FindClass(env, className);
  snprintf(signature, sizeof signature, "L%s;", className);
  return (*env)->GetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, name, signature));
}

/* The name of the FieldType an OGR field becomes. */
static const char *fieldType(OGRFieldDefnH field) {
  switch (OGR_Fld_GetType(field)) {
    case OFTInteger:
      return OGR_Fld_GetSubType(field) == OFSTInt16 ? "SMALLINT" : "INT";
    case OFTInteger64:
      return "DOUBLE";
    case OFTReal:
      return OGR_Fld_GetSubType(field) == OFSTFloat32 ? "SINGLE" : "DOUBLE";
    case OFTDate:
    case OFTDateTime:
      return "DATE";
    case OFTBinary:
      return "BLOB";
    default:
      return "STRING";
  }
}

/* The name of the GeometryType of the layer's geometry, or NULL for a table without one. */
static const char *geometryType(OGRLayerH layer) {
  OGRwkbGeometryType type = OGR_GT_Flatten(OGR_L_GetGeomType(layer));
  if (type == wkbPoint) {
    return "POINT";
  } else if (type == wkbMultiPoint) {
    return "MULTIPOINT";
  } else if (OGR_GT_IsCurve(type) || type == wkbMultiLineString || type == wkbMultiCurve) {
    return "POLYLINE";
  } else if (OGR_GT_IsSurface(type) || type == wkbMultiPolygon || type == wkbMultiSurface) {
    return "POLYGON";
  }
  return NULL;
}

static const char *oidName(OGRLayerH layer) {
  const char *name = OGR_L_GetFIDColumn(layer);
  return name != NULL && *name ? name : "OBJECTID";
}

static jobject newField(JNIEnv *env, const char *name, const char *type) {
  jclass cls = (*env)->FindClass(env, FIELD_BUILDER);
  jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Lcom/esri/insights/api/FieldType;)V");
  return (*env)->NewObject(env, cls, init, newString(env, name), enumValue(env, "com/esri/insights/api/FieldType", type));
}

static jobject buildField(JNIEnv *env, jobject builder) {
  jclass cls = (*env)->FindClass(env, FIELD_BUILDER);
  return (*env)->CallObjectMethod(env, builder,
      (*env)->GetMethodID(env, cls, "build", "()Lcom/esri/insights/api/fileoperations/TableField;"));
}

/* The extent of the layer in its spatial reference (wkid of an EPSG code, ESRI WKT). */
static jobject extent(JNIEnv *env, OGRLayerH layer) {
  OGREnvelope envelope = {0, 0, 0, 0};
  OGRSpatialReferenceH srs = OGR_L_GetSpatialRef(layer);
  jobject wkid = NULL;
  jstring wkt = NULL;
  jclass integer = (*env)->FindClass(env, "java/lang/Integer");
  jclass srCls = (*env)->FindClass(env, "com/esri/insights/api/featurelayer/SpatialReference");
  jclass extentCls = (*env)->FindClass(env, "com/esri/insights/api/featurelayer/Extent");
  jobject sr;
  OGR_L_GetExtent(layer, &envelope, TRUE);
  if (srs != NULL) {
    const char *authority = OSRGetAuthorityName(srs, NULL);
    const char *options[] = {"FORMAT=WKT1_ESRI", NULL};
    char *text = NULL;
    if (authority != NULL && EQUAL(authority, "EPSG")) {
      wkid = (*env)->CallStaticObjectMethod(env, integer,
          (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;"), atoi(OSRGetAuthorityCode(srs, NULL)));
    }
    if (OSRExportToWktEx(srs, &text, options) == OGRERR_NONE) {
      wkt = newString(env, text);
    }
    CPLFree(text);
  }
  sr = (*env)->NewObject(env, srCls, (*env)->GetMethodID(env, srCls, "<init>",
      "(Ljava/lang/Integer;Ljava/lang/Integer;Ljava/lang/String;)V"), wkid, wkid, wkt);
  return (*env)->NewObject(env, extentCls, (*env)->GetMethodID(env, extentCls, "<init>",
      "(DDDDLcom/esri/insights/api/featurelayer/SpatialReference;)V"),
      envelope.MinX, envelope.MinY, envelope.MaxX, envelope.MaxY, sr);
}

static void append(char **xml, const char *text) {
  char *old = *xml;
  *xml = CPLStrdup(CPLSPrintf("%s%s", old, text));
  CPLFree(old);
}

static void appendEscaped(char **xml, const char *text) {
  char *escaped = CPLEscapeString(text, -1, CPLES_XML);
  append(xml, escaped);
  CPLFree(escaped);
}

/* The table definition XML that FgdbTableMetaInfo reads: the fields and their coded value domains. */
static char *definition(GDALDatasetH dataset, OGRLayerH layer) {
  OGRFeatureDefnH defn = OGR_L_GetLayerDefn(layer);
  char *xml = CPLStrdup("<esri:DataElement xmlns:esri=\"http://www.esri.com/schemas/ArcGIS/10.1\""
      " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><Fields><FieldArray>");
  int i;
  for (i = 0; i < OGR_FD_GetFieldCount(defn); i++) {
    OGRFieldDefnH field = OGR_FD_GetFieldDefn(defn, i);
    const char *domainName = OGR_Fld_GetDomainName(field);
    OGRFieldDomainH domain = domainName != NULL && *domainName ? GDALDatasetGetFieldDomain(dataset, domainName) : NULL;
    append(&xml, "<Field><Name>");
    appendEscaped(&xml, OGR_Fld_GetNameRef(field));
    append(&xml, "</Name>");
    if (domain != NULL && OGR_FldDomain_GetDomainType(domain) == OFDT_CODED) {
      const OGRCodedValue *value = OGR_CodedFldDomain_GetEnumeration(domain);
      append(&xml, "<Domain><DomainName>");
      appendEscaped(&xml, domainName);
      append(&xml, "</DomainName><CodedValues>");
      for (; value != NULL && value->pszCode != NULL; value++) {
        append(&xml, "<CodedValue><Name>");
        appendEscaped(&xml, value->pszValue != NULL ? value->pszValue : value->pszCode);
        append(&xml, "</Name><Code xsi:type=\"xs:string\">");
        appendEscaped(&xml, value->pszCode);
        append(&xml, "</Code></CodedValue>");
      }
      append(&xml, "</CodedValues></Domain>");
    }
    append(&xml, "</Field>");
  }
  append(&xml, "</FieldArray></Fields></esri:DataElement>");
  return xml;
}

static jobject describeTable(JNIEnv *env, GDALDatasetH dataset, OGRLayerH layer) {
  OGRFeatureDefnH defn = OGR_L_GetLayerDefn(layer);
  const char *geometry = geometryType(layer);
  jclass listCls = (*env)->FindClass(env, "java/util/ArrayList");
  jmethodID add = (*env)->GetMethodID(env, listCls, "add", "(Ljava/lang/Object;)Z");
  jobject fields = (*env)->NewObject(env, listCls, (*env)->GetMethodID(env, listCls, "<init>", "()V"));
  jclass fieldBuilder = (*env)->FindClass(env, FIELD_BUILDER);
  jclass builderCls = (*env)->FindClass(env, TABLE "$Builder");
  jclass tableBuilderCls = (*env)->FindClass(env, COMMON_TABLE "$TableBuilder");
  jclass metaCls = (*env)->FindClass(env, "com/esri/insights/fgdbparser/model/FgdbTableMetaInfo");
  jobject builder, meta;
  char *xml;
  int i;

  (*env)->CallBooleanMethod(env, fields, add, buildField(env, newField(env, oidName(layer), "OID")));
  for (i = 0; i < OGR_FD_GetFieldCount(defn) && !(*env)->ExceptionCheck(env); i++) {
    OGRFieldDefnH field = OGR_FD_GetFieldDefn(defn, i);
    jobject column = newField(env, OGR_Fld_GetNameRef(field), fieldType(field));
    const char *alias = OGR_Fld_GetAlternativeNameRef(field);
    if (alias != NULL && *alias) {
      (*env)->CallObjectMethod(env, column, (*env)->GetMethodID(env, fieldBuilder, "withAlias",
          "(Ljava/lang/String;)L" FIELD_BUILDER ";"), newString(env, alias));
    }
    if (OGR_Fld_GetType(field) == OFTString && OGR_Fld_GetWidth(field) > 0) {
      (*env)->CallObjectMethod(env, column, (*env)->GetMethodID(env, fieldBuilder, "withLength",
          "(I)L" FIELD_BUILDER ";"), OGR_Fld_GetWidth(field));
    }
    (*env)->CallBooleanMethod(env, fields, add, buildField(env, column));
  }
  if (geometry != NULL && !(*env)->ExceptionCheck(env)) {
    const char *name = OGR_L_GetGeometryColumn(layer);
    jobject column = newField(env, name != NULL && *name ? name : "SHAPE", "GEOMETRY");
    (*env)->CallObjectMethod(env, column, (*env)->GetMethodID(env, fieldBuilder, "withGeometryType",
        "(Lcom/esri/insights/api/GeometryType;)L" FIELD_BUILDER ";"), enumValue(env, "com/esri/insights/api/GeometryType", geometry));
    (*env)->CallObjectMethod(env, column, (*env)->GetMethodID(env, fieldBuilder, "withExtent",
        "(Lcom/esri/insights/api/featurelayer/Extent;)L" FIELD_BUILDER ";"), extent(env, layer));
    (*env)->CallBooleanMethod(env, fields, add, buildField(env, column));
  }
  if ((*env)->ExceptionCheck(env)) {
    return NULL;
  }

  xml = definition(dataset, layer);
  meta = (*env)->NewObject(env, metaCls, (*env)->GetMethodID(env, metaCls, "<init>", "(Ljava/lang/String;)V"), newString(env, xml));
  CPLFree(xml);
  if ((*env)->ExceptionCheck(env)) {
    return NULL;
  }

  builder = (*env)->NewObject(env, builderCls, (*env)->GetMethodID(env, builderCls, "<init>", "()V"));
  (*env)->CallObjectMethod(env, builder, (*env)->GetMethodID(env, tableBuilderCls, "withTableName",
      "(Ljava/lang/String;)L" COMMON_TABLE "$TableBuilder;"), newString(env, OGR_L_GetName(layer)));
  (*env)->CallObjectMethod(env, builder, (*env)->GetMethodID(env, tableBuilderCls, "withTableFields",
      "(Ljava/util/List;)L" COMMON_TABLE "$TableBuilder;"), fields);
  (*env)->CallObjectMethod(env, builder, (*env)->GetMethodID(env, builderCls, "withFgdbPath",
      "(Ljava/lang/String;)L" TABLE "$Builder;"), newString(env, CPLSPrintf("\\%s", OGR_L_GetName(layer))));
  (*env)->CallObjectMethod(env, builder, (*env)->GetMethodID(env, builderCls, "withFgdbTableMetaInfo",
      "(Lcom/esri/insights/fgdbparser/model/FgdbTableMetaInfo;)L" TABLE "$Builder;"), meta);
  return (*env)->CallObjectMethod(env, builder, (*env)->GetMethodID(env, builderCls, "build", "()L" TABLE ";"));
}

JNIEXPORT jobject JNICALL Java_com_esri_insights_fgdbparser_upload_FgdbInterface_getTables(JNIEnv *env, jclass cls, jstring parentPath) {
  GDALDatasetH dataset = openDataset(env, parentPath);
  jclass listCls = (*env)->FindClass(env, "java/util/ArrayList");
  jobject tables;
  int i;
  if (dataset == NULL) {
    return NULL;
  }
  tables = (*env)->NewObject(env, listCls, (*env)->GetMethodID(env, listCls, "<init>", "()V"));
  for (i = 0; i < GDALDatasetGetLayerCount(dataset); i++) {
    jobject table;
    (*env)->PushLocalFrame(env, 64);
    table = describeTable(env, dataset, GDALDatasetGetLayer(dataset, i));
    if (table == NULL) {
      (*env)->PopLocalFrame(env, NULL);
      break;
    }
    (*env)->CallBooleanMethod(env, tables, (*env)->GetMethodID(env, listCls, "add", "(Ljava/lang/Object;)Z"), table);
    (*env)->PopLocalFrame(env, NULL);
  }
  GDALClose(dataset);
  return (*env)->ExceptionCheck(env) ? NULL : tables;
}

static Reader *findReader(JNIEnv *env, jobject table) {
  Reader *reader;
  for (reader = readers; reader != NULL; reader = reader->link) {
    if ((*env)->IsSameObject(env, reader->table, table)) {
      return reader;
    }
  }
  throwIOException(env, "Table is not open for reading");
  return NULL;
}

static void closeReader(JNIEnv *env, Reader *reader) {
  Reader **at;
  for (at = &readers; *at != NULL; at = &(*at)->link) {
    if (*at == reader) {
      *at = reader->link;
      break;
    }
  }
  if (reader->next != NULL) {
    OGR_F_Destroy(reader->next);
  }
  GDALClose(reader->dataset);
  (*env)->DeleteGlobalRef(env, reader->table);
  free(reader);
}

JNIEXPORT jboolean JNICALL Java_com_esri_insights_fgdbparser_upload_FgdbInterface_openTableForReading(JNIEnv *env, jclass cls, jstring parentName, jobject table) {
  jclass tableCls = (*env)->FindClass(env, COMMON_TABLE);
  jstring name = (jstring) (*env)->CallObjectMethod(env, table, (*env)->GetMethodID(env, tableCls, "getTableName", "()Ljava/lang/String;"));
  const char *cname;
  GDALDatasetH dataset;
  OGRLayerH layer;
  Reader *reader;
  if ((*env)->ExceptionCheck(env) || (dataset = openDataset(env, parentName)) == NULL) {
    return JNI_FALSE;
  }
  cname = (*env)->GetStringUTFChars(env, name, NULL);
  layer = GDALDatasetGetLayerByName(dataset, cname);
  (*env)->ReleaseStringUTFChars(env, name, cname);
  if (layer == NULL) {
    GDALClose(dataset);
    return JNI_FALSE;
  }
  OGR_L_ResetReading(layer);
  reader = calloc(1, sizeof *reader);
  reader->table = (*env)->NewGlobalRef(env, table);
  reader->dataset = dataset;
  reader->layer = layer;
  reader->link = readers;
  readers = reader;
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_esri_insights_fgdbparser_upload_FgdbInterface_hasNextRecord(JNIEnv *env, jclass cls, jobject table) {
  Reader *reader = findReader(env, table);
  if (reader == NULL) {
    return JNI_FALSE;
  }
  if (reader->next == NULL) {
    reader->next = OGR_L_GetNextFeature(reader->layer);
  }
  return reader->next != NULL;
}

/* Growable little-endian byte buffer for shape records. */
typedef struct {
  unsigned char *data;
  size_t size;
} Buffer;

static void putBytes(Buffer *buffer, const void *bytes, size_t count) {
  buffer->data = realloc(buffer->data, buffer->size + count);
  memcpy(buffer->data + buffer->size, bytes, count);
  buffer->size += count;
}

static void putInt(Buffer *buffer, int value) {
  unsigned char bytes[4];
  int i;
  for (i = 0; i < 4; i++) {
    bytes[i] = (unsigned char) ((unsigned int) value >> (8 * i));
  }
  putBytes(buffer, bytes, 4);
}

static void putDouble(Buffer *buffer, double value) {
  unsigned long long bits;
  unsigned char bytes[8];
  int i;
  memcpy(&bits, &value, 8);
  for (i = 0; i < 8; i++) {
    bytes[i] = (unsigned char) (bits >> (8 * i));
  }
  putBytes(buffer, bytes, 8);
}

static void putBox(Buffer *buffer, OGRGeometryH geometry) {
  OGREnvelope envelope;
  OGR_G_GetEnvelope(geometry, &envelope);
  putDouble(buffer, envelope.MinX);
  putDouble(buffer, envelope.MinY);
  putDouble(buffer, envelope.MaxX);
  putDouble(buffer, envelope.MaxY);
}

/* Twice the signed area of a ring: positive when it runs counter-clockwise. */
static double signedArea(OGRGeometryH ring) {
  double area = 0;
  int i, n = OGR_G_GetPointCount(ring);
  for (i = 0; i + 1 < n; i++) {
    area += OGR_G_GetX(ring, i) * OGR_G_GetY(ring, i + 1) - OGR_G_GetX(ring, i + 1) * OGR_G_GetY(ring, i);
  }
  return area;
}

/*
 * Writes a polyline (3) or polygon (5) shape from its parts; polygon shells run clockwise and
 * holes counter-clockwise, as the shape format has it.
 */
static void putMultiPath(Buffer *buffer, int shapeType, OGRGeometryH whole, OGRGeometryH *parts, int *holes, int count) {
  int i, j, points = 0, start = 0;
  for (i = 0; i < count; i++) {
    points += OGR_G_GetPointCount(parts[i]);
  }
  putInt(buffer, shapeType);
  putBox(buffer, whole);
  putInt(buffer, count);
  putInt(buffer, points);
  for (i = 0; i < count; i++) {
    putInt(buffer, start);
    start += OGR_G_GetPointCount(parts[i]);
  }
  for (i = 0; i < count; i++) {
    int n = OGR_G_GetPointCount(parts[i]);
    int reverse = shapeType == 5 && (signedArea(parts[i]) > 0) != holes[i];
    for (j = 0; j < n; j++) {
      int k = reverse ? n - 1 - j : j;
      putDouble(buffer, OGR_G_GetX(parts[i], k));
      putDouble(buffer, OGR_G_GetY(parts[i], k));
    }
  }
}

/* The shape buffer of a feature geometry in the layer's geometry type, or NULL for none. */
static jbyteArray shape(JNIEnv *env, OGRGeometryH geometry, const char *type) {
  Buffer buffer = {NULL, 0};
  OGRGeometryH flat;
  jbyteArray bytes;
  int i, j;
  if (geometry == NULL || OGR_G_IsEmpty(geometry)) {
    return NULL;
  }
  flat = OGR_G_Clone(geometry);
  if (strcmp(type, "POINT") == 0) {
    putInt(&buffer, 1);
    putDouble(&buffer, OGR_G_GetX(flat, 0));
    putDouble(&buffer, OGR_G_GetY(flat, 0));
  } else if (strcmp(type, "MULTIPOINT") == 0) {
    flat = OGR_G_ForceToMultiPoint(flat);
    putInt(&buffer, 8);
    putBox(&buffer, flat);
    putInt(&buffer, OGR_G_GetGeometryCount(flat));
    for (i = 0; i < OGR_G_GetGeometryCount(flat); i++) {
      putDouble(&buffer, OGR_G_GetX(OGR_G_GetGeometryRef(flat, i), 0));
      putDouble(&buffer, OGR_G_GetY(OGR_G_GetGeometryRef(flat, i), 0));
    }
  } else if (strcmp(type, "POLYLINE") == 0) {
    int count;
    OGRGeometryH *parts;
    flat = OGR_G_ForceToMultiLineString(flat);
    count = OGR_G_GetGeometryCount(flat);
    parts = calloc(count + 1, sizeof *parts);
    for (i = 0; i < count; i++) {
      parts[i] = OGR_G_GetGeometryRef(flat, i);
    }
    putMultiPath(&buffer, 3, flat, parts, NULL, count);
    free(parts);
  } else {
    int count = 0, n = 0;
    OGRGeometryH *parts;
    int *holes;
    flat = OGR_G_ForceToMultiPolygon(flat);
    for (i = 0; i < OGR_G_GetGeometryCount(flat); i++) {
      count += OGR_G_GetGeometryCount(OGR_G_GetGeometryRef(flat, i));
    }
    parts = calloc(count + 1, sizeof *parts);
    holes = calloc(count + 1, sizeof *holes);
    for (i = 0; i < OGR_G_GetGeometryCount(flat); i++) {
      OGRGeometryH polygon = OGR_G_GetGeometryRef(flat, i);
      for (j = 0; j < OGR_G_GetGeometryCount(polygon); j++, n++) {
        parts[n] = OGR_G_GetGeometryRef(polygon, j);
        holes[n] = j > 0;
      }
    }
    putMultiPath(&buffer, 5, flat, parts, holes, count);
    free(parts);
    free(holes);
  }
  OGR_G_DestroyGeometry(flat);
  bytes = (*env)->NewByteArray(env, (jsize) buffer.size);
  (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) buffer.size, (const jbyte *) buffer.data);
  free(buffer.data);
  return bytes;
}

/* Days since 1970-01-01 of a proleptic Gregorian date. */
static long long daysFromCivil(int y, int m, int d) {
  long long era, yoe, doy, doe;
  y -= m <= 2;
  era = (y >= 0 ? y : y - 399) / 400;
  yoe = y - era * 400;
  doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
  doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
  return era * 146097 + doe - 719468;
}

static jobject boxed(JNIEnv *env, const char *className, const char *signature, ...) {
  jclass cls = (*env)->FindClass(env, className);
  jmethodID init = (*env)->GetMethodID(env, cls, "<init>", signature);
  jobject value;
  va_list args;
  va_start(args, signature);
  value = (*env)->NewObjectV(env, cls, init, args);
  va_end(args);
  return value;
}

static jobject fieldValue(JNIEnv *env, OGRFeatureH feature, int i) {
  OGRFieldDefnH field = OGR_F_GetFieldDefnRef(feature, i);
  const char *type = fieldType(field);
  if (!OGR_F_IsFieldSetAndNotNull(feature, i)) {
    return NULL;
  }
  if (strcmp(type, "INT") == 0 || strcmp(type, "SMALLINT") == 0) {
    return boxed(env, "java/lang/Integer", "(I)V", (jint) OGR_F_GetFieldAsInteger(feature, i));
  } else if (strcmp(type, "SINGLE") == 0) {
    return boxed(env, "java/lang/Float", "(F)V", (jfloat) OGR_F_GetFieldAsDouble(feature, i));
  } else if (strcmp(type, "DOUBLE") == 0) {
    return boxed(env, "java/lang/Double", "(D)V", (jdouble) OGR_F_GetFieldAsDouble(feature, i));
  } else if (strcmp(type, "DATE") == 0) {
    int y, m, d, h, min, tz;
    float s;
    double millis;
    OGR_F_GetFieldAsDateTimeEx(feature, i, &y, &m, &d, &h, &min, &s, &tz);
    millis = ((double) daysFromCivil(y, m, d) * 86400 + h * 3600 + min * 60) * 1000 + (double) s * 1000;
    if (tz > 1) {
      millis -= (tz - 100) * 15 * 60 * 1000.0;
    }
    return boxed(env, "java/sql/Timestamp", "(J)V", (jlong) (millis + (millis < 0 ? -0.5 : 0.5)));
  } else if (strcmp(type, "BLOB") == 0) {
    int size;
    GByte *data = OGR_F_GetFieldAsBinary(feature, i, &size);
    jbyteArray bytes = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, bytes, 0, size, (const jbyte *) data);
    return bytes;
  }
  return newString(env, OGR_F_GetFieldAsString(feature, i));
}

JNIEXPORT jobject JNICALL Java_com_esri_insights_fgdbparser_upload_FgdbInterface_nextRecord(JNIEnv *env, jclass cls, jobject table) {
  Reader *reader = findReader(env, table);
  jclass listCls = (*env)->FindClass(env, "java/util/ArrayList");
  jmethodID add = (*env)->GetMethodID(env, listCls, "add", "(Ljava/lang/Object;)Z");
  const char *geometry;
  OGRFeatureH feature;
  jobject record;
  int i;
  if (reader == NULL || !Java_com_esri_insights_fgdbparser_upload_FgdbInterface_hasNextRecord(env, cls, table)) {
    return NULL;
  }
  feature = reader->next;
  reader->next = NULL;
  record = (*env)->NewObject(env, listCls, (*env)->GetMethodID(env, listCls, "<init>", "()V"));
  (*env)->CallBooleanMethod(env, record, add, boxed(env, "java/lang/Integer", "(I)V", (jint) OGR_F_GetFID(feature)));
  for (i = 0; i < OGR_F_GetFieldCount(feature); i++) {
    jobject value = fieldValue(env, feature, i);
    (*env)->CallBooleanMethod(env, record, add, value);
    (*env)->DeleteLocalRef(env, value);
  }
  geometry = geometryType(reader->layer);
  if (geometry != NULL) {
    jbyteArray bytes = shape(env, OGR_F_GetGeometryRef(feature), geometry);
    jclass writer = (*env)->FindClass(env, "com/esri/insights/fgdbparser/upload/UploadFgdbWriter");
    jobject value = bytes == NULL ? NULL : (*env)->CallStaticObjectMethod(env, writer,
        (*env)->GetStaticMethodID(env, writer, "transformGeometry", "([BL" COMMON_TABLE ";)Lcom/esri/core/geometry/Geometry;"),
        bytes, table);
    (*env)->CallBooleanMethod(env, record, add, value);
  }
  OGR_F_Destroy(feature);
  return (*env)->ExceptionCheck(env) ? NULL : record;
}

JNIEXPORT jboolean JNICALL Java_com_esri_insights_fgdbparser_upload_FgdbInterface_closeTableForReading(JNIEnv *env, jclass cls, jobject table) {
  Reader *reader = findReader(env, table);
  if (reader == NULL) {
    return JNI_FALSE;
  }
  closeReader(env, reader);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_esri_insights_fgdbparser_upload_FgdbInterface_cleanup(JNIEnv *env, jclass cls) {
  while (readers != NULL) {
    closeReader(env, readers);
  }
}
