/*
 * Describes one database's SQL dialect, loaded from YAML through Jackson, and turns it into SQL
 * text: it fills clause templates with values, translates functions with argument and result casts
 * taken from the base dialect, rewrites date formats token by token and quotes identifiers. The
 * constructor turns the function lists into maps keyed by name and makes type names
 * case-insensitive, then validates, then builds the identifier quoter from the identifier setting.
 * merge lays one dialect over another, keeping this dialect's entries and filling gaps from the
 * other. Capability checks, type support tests and SQL state mapping answer questions about the
 * database without building SQL.
 */
package com.esri.insights.connector.jdbc.dialect;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.IdentifierEnquoterJDBC;
import com.esri.insights.connector.jdbc.utils.YamlUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SQLDialect {
  public static final String BASE_DIALECT = "esri.base"; // this dialect contains all currently supported sql functions.

  private static final String ID_STRING = "id";
  private static final String SUPER_CLASS = "super class";
  private static final String IDENTIFIER_SETTING = "identifier setting";
  private static final String SQL_CLAUSES = "sql clauses";
  private static final String SQL_CAPABILITIES = "sql capabilities";
  private static final String WINDOW_FUNCTIONS = "window functions";
  private static final String SQL_FUNCTIONS = "sql functions";
  private static final String COLUMN_TYPES = "column types";
  private static final String SQL_PLACEHOLDERS = "sql placeholders";
  private static final String DATE_AND_TIME_SQL_TOKENS = "date and time sql tokens";
  private static final String DATE_FORMAT_CODES = "date format codes";
  private static final String SUPPORTED_DATA_TYPES = "supported data types";
  private static final String MAP_TO_FIELD_TYPES = "map to field types";
  private static final String SQL_ERROR_STATES = "sql error states";

  /**
   * All fields are final; merge builds a new dialect instead of changing this one.
   */
  private final String id;
  private final SQLDialectVersion version;
  private final String superClass;
  private final SQLIdentifier identifierSetting;
  private final IdentifierEnquoterJDBC identifierEnquoter;
  /**
   * A capability absent from this map counts as unsupported in supportCapability.
   */
  private final Map<Capabilities, Boolean> sqlCapabilities;
  private final Map<SQLClause, StringTemplate> sqlClauses;
  private final Map<SQLFunctionName, SQLFunction> windowFunctions;
  private final Map<SQLFunctionName, SQLFunction> sqlFunctions;
  private final Map<SQLParameterType, String> columnTypes;
  private final Map<SQLParameterType, String> sqlPlaceholders;
  private final Map<SQLDateTimeToken, String> datetimeTokenMap;
  private final Map<String, String> dateFormatMap;
  private final List<String> supportedDataTypes;
  /**
   * Built in the constructor as a TreeMap ordered by String.CASE_INSENSITIVE_ORDER, so lookups
   * ignore case and keys differing only in case hold one entry.
   */
  private final Map<String, SQLParameterType> mapToFieldTypes;
  private final Map<SQLErrorState, String> sqlErrorStates;

  /**
   * Creates a SQLDialect.
   *
   * @param id                   dialect id
   * @param superClass           super dialect name
   * @param identifierSetting    setting of the identifier params
   * @param sqlClauses           sql clause templates
   * @param sqlCapabilities      map of sql capabilities indicating if certain features are supported
   * @param windowFunctions      custom window functions
   * @param sqlFunctions         custom sql functions
   * @param columnTypes          column type names per parameter type
   * @param sqlPlaceholders      placeholder tokens for sql functions
   * @param datetimeTokenMap     maps date time tokens to their SQL equivalent
   * @param dateFormatMap        maps date formats to their SQL equivalent
   * @param supportedDataTypes   data types supported by the RDBMS
   * @param mapToFieldTypes      map data type strings to field types
   * @param sqlErrorStates       error states mapped to their SQL state codes
   */
  public SQLDialect(@JsonProperty(ID_STRING) String id,
                    @JsonProperty(SUPER_CLASS) String superClass,
                    @JsonProperty(IDENTIFIER_SETTING) SQLIdentifier identifierSetting,
                    @JsonProperty(SQL_CLAUSES) Map<SQLClause, StringTemplate> sqlClauses,
                    @JsonProperty(SQL_CAPABILITIES) Map<Capabilities, Boolean> sqlCapabilities,
                    @JsonProperty(WINDOW_FUNCTIONS) List<SQLFunction> windowFunctions,
                    @JsonProperty(SQL_FUNCTIONS) List<SQLFunction> sqlFunctions,
                    @JsonProperty(COLUMN_TYPES) Map<SQLParameterType, String> columnTypes,
                    @JsonProperty(SQL_PLACEHOLDERS) Map<SQLParameterType, String> sqlPlaceholders,
                    @JsonProperty(DATE_AND_TIME_SQL_TOKENS) Map<SQLDateTimeToken, String> datetimeTokenMap,
                    @JsonProperty(DATE_FORMAT_CODES) Map<String, String> dateFormatMap,
                    @JsonProperty(SUPPORTED_DATA_TYPES) List<String> supportedDataTypes,
                    @JsonProperty(MAP_TO_FIELD_TYPES) Map<String, SQLParameterType> mapToFieldTypes,
                    @JsonProperty(SQL_ERROR_STATES) Map<SQLErrorState, String> sqlErrorStates) {
    this.id = id;
    // The version is fixed here whatever the YAML holds; there is no property for it.
    this.version = SQLDialectVersion.V2022_1;
    this.superClass = superClass;
    this.identifierSetting = identifierSetting;
    this.sqlCapabilities = ListUtils.newMap(sqlCapabilities);
    this.sqlClauses = ListUtils.newMap(sqlClauses);
    // Keyed by each function's own name in an EnumMap; if two listed functions share a name, the
    // later one in the list replaces the earlier.
    this.windowFunctions = new EnumMap<>(SQLFunctionName.class);
    if (windowFunctions != null) {
      windowFunctions.forEach(f -> this.windowFunctions.put(f.getName(), f));
    }
    this.sqlFunctions = new EnumMap<>(SQLFunctionName.class);
    if (sqlFunctions != null) {
      sqlFunctions.forEach(f -> this.sqlFunctions.put(f.getName(), f));
    }
    this.columnTypes = ListUtils.newMap(columnTypes);
    this.sqlPlaceholders = ListUtils.newMap(sqlPlaceholders);
    this.datetimeTokenMap = ListUtils.newMap(datetimeTokenMap);
    this.dateFormatMap = ListUtils.newMap(dateFormatMap);
    if (supportedDataTypes != null) {
      // Stored lower-cased with Locale.US so supportsType can compare case-insensitively, for
      // example "VARCHAR" is kept as "varchar".
      this.supportedDataTypes = supportedDataTypes.stream().map(s -> s.toLowerCase(Locale.US)).collect(Collectors.toList());
    } else {
      this.supportedDataTypes = Collections.emptyList();
    }
    this.mapToFieldTypes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    if (mapToFieldTypes != null) {
      this.mapToFieldTypes.putAll(mapToFieldTypes);
    }
    this.sqlErrorStates = ListUtils.newMap(sqlErrorStates);

    // validate reads the fields assigned above, so it must stay after them; it runs before the
    // enquoter is built, so a rejected dialect never gets one.
    validate();
    // With no identifier setting the enquoter stays null, and both enquote methods then cannot be
    // used.
    if (this.identifierSetting != null) {
      identifierEnquoter = new IdentifierEnquoterJDBC(this.identifierSetting.getEscapeCharacter(),
              this.identifierSetting.getCharactersToEscape(),
              this.identifierSetting.getOpenEnquoteCharacter(),
              this.identifierSetting.getCloseEnquoteCharacter());
    } else {
      identifierEnquoter = null;
    }
  }

  /**
   * Throws INVALID_CONFIG_FILE_SQL_FUNCTIONS on the first failed rule, but gathers every missing
   * setting into one message before throwing for that rule.
   */
  private void validate() {
    List<String> missingSettings = new ArrayList<>();
    // Only a dialect without a super class must be complete; one that names a super class may
    // leave settings out and get them when merged.
    if (superClass == null) {
      if (identifierSetting == null) {
        missingSettings.add(IDENTIFIER_SETTING);
      } else {
        missingSettings.addAll(SQLIdentifier.findMissingSettings(this));
      }
      missingSettings.addAll(SQLClause.findMissingClauses(this));
      missingSettings.addAll(SQLParameterType.findMissingTypes(this));
      // Date and time tokens are required only when no date format codes are configured, since
      // getDialectDateTimeFormat then has nothing but the tokens to work with.
      if (dateFormatMap.isEmpty()) {
        missingSettings.addAll(SQLDateTimeToken.findMissingTokens(this));
      }
    }

    if (!missingSettings.isEmpty()) {
      throw Errors.INVALID_CONFIG_FILE_SQL_FUNCTIONS.exception("error", String.format("Dialect is missing: %s", String.join(",", missingSettings)));
    }

    // The two function sections must not mix: any window-type name among the sql functions, or any
    // other type among the window functions, rejects the dialect.
    if (sqlFunctions.keySet().stream().anyMatch(f -> f.getType() == SQLFunctionName.SQLFunctionType.WINDOW)) {
      throw Errors.INVALID_CONFIG_FILE_SQL_FUNCTIONS.exception("error", "Some functions in the SQL Functions section are window functions");
    }

    if (windowFunctions.keySet().stream().anyMatch(f -> f.getType() != SQLFunctionName.SQLFunctionType.WINDOW)) {
      throw Errors.INVALID_CONFIG_FILE_SQL_FUNCTIONS.exception("error", "Some functions in the Window Functions section are not window functions");
    }

    // validate placeholders
    sqlClauses.forEach((key, value) -> {
      Set<String> configuredParameters = value.findPlaceholders();
      Set<String> supportedParameters = key.getPlaceholders();
      if (!supportedParameters.containsAll(configuredParameters)) {
        throw Errors.INVALID_CONFIG_FILE_SQL_FUNCTIONS.exception("error",
                String.format("%s sql clause only supports the following placeholders: %s", key.getText(), key.getPlaceholders()));
      }
    });

    // validate index support clauses
    if (supportCapability(Capabilities.SUPPORT_ALPHANUMERIC_INDEXES) && getSqlClauses().get(SQLClause.CREATE_INDEX) == null) {
      throw Errors.INVALID_CONFIG_FILE_SQL_FUNCTIONS.exception("error", "Index clause is not configured in the SQL dialect.");
    }

    if (supportCapability(Capabilities.SUPPORT_SPATIAL_INDEXES) && getSqlClauses().get(SQLClause.CREATE_SPATIAL_INDEX) == null) {
      throw Errors.INVALID_CONFIG_FILE_SQL_FUNCTIONS.exception("error", "Spatial index clause is not configured in the SQL dialect.");
    }
  }

  /**
   * Reads the base dialect from the context class loader at
   * "sqldialect.base/esri.base.sqldialect.yaml" and parses it again on every call.
   */
  public static SQLDialect getRootSQLDialect() {
    final URL resource = Thread.currentThread().getContextClassLoader().getResource(String.format("sqldialect.base/%s.sqldialect.yaml", BASE_DIALECT));
    return YamlUtils.fromYaml(resource, SQLDialect.class);
  }

  @JsonProperty(ID_STRING)
  public String getId() {
    return id;
  }

  @JsonProperty(SUPER_CLASS)
  public String getSuperClass() {
    return superClass;
  }

  @JsonProperty(IDENTIFIER_SETTING)
  public SQLIdentifier getIdentifierSetting() {
    return identifierSetting;
  }

  @JsonProperty(SQL_CAPABILITIES)
  public Map<Capabilities, Boolean> getCapabilities() {
    return sqlCapabilities;
  }

  /**
   * Returns a new map holding each template's text rather than the template itself, so it
   * serialises back to the same strings it was read from.
   */
  @JsonProperty(SQL_CLAUSES)
  public Map<SQLClause, String> getSqlClauses() {
    // Collectors.toMap builds a fresh map, so callers cannot change the dialect's templates
    // through it.
    return sqlClauses.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
  }

  @JsonProperty(WINDOW_FUNCTIONS)
  public List<SQLFunction> getWindowFunctions() {
    return Lists.newArrayList(windowFunctions.values());
  }

  @JsonProperty(SQL_FUNCTIONS)
  public List<SQLFunction> getSqlFunctionsAsList() {
    return Lists.newArrayList(sqlFunctions.values());
  }

  @JsonProperty(COLUMN_TYPES)
  public Map<SQLParameterType, String> getColumnTypes() {
    return ListUtils.newMap(columnTypes);
  }

  @JsonProperty(SQL_PLACEHOLDERS)
  public Map<SQLParameterType, String> getSqlPlaceholders() {
    return ListUtils.newMap(sqlPlaceholders);
  }

  @JsonProperty(DATE_AND_TIME_SQL_TOKENS)
  public Map<SQLDateTimeToken, String> getDatetimeTokenMap() {
    return ListUtils.newMap(datetimeTokenMap);
  }

  @JsonProperty(DATE_FORMAT_CODES)
  public Map<String, String> getDateFormatMap() {
    return ListUtils.newMap(dateFormatMap);
  }

  @JsonProperty(SUPPORTED_DATA_TYPES)
  public List<String> getSupportedDataTypes() {
    return ListUtils.newList(supportedDataTypes);
  }

  @JsonProperty(MAP_TO_FIELD_TYPES)
  public Map<String, SQLParameterType> getMapToFieldTypes() {
    return ListUtils.newMap(mapToFieldTypes);
  }

  @JsonProperty(SQL_ERROR_STATES)
  public Map<SQLErrorState, String> getSqlErrorStates() {
    return ListUtils.newMap(sqlErrorStates);
  }

  // not serialized
  @JsonIgnore
  public SQLParameterType getFieldType(String type) {
    return mapToFieldTypes.get(type);
  }

  @JsonIgnore
  public SQLDialectVersion getVersion() {
    return version;
  }

  @JsonIgnore
  public IdentifierEnquoterJDBC getIdentifierEnquoter() {
    return identifierEnquoter;
  }

  @JsonIgnore
  public String getDialectDateTimeFormat(String input) {
    // An exact entry in the date format codes wins; only when the whole input string has no entry
    // is it rewritten token by token.
    if (dateFormatMap.containsKey(input)) {
      return dateFormatMap.get(input);
    }

    return formulateDateTimeFormat(input);
  }

  /**
   * Each token is replaced in turn by its dialect text from the date and time tokens; the year,
   * day and AM/PM tokens match regardless of case, the others match case exactly.
   */
  private String formulateDateTimeFormat(String input) {
    String output = input;
    String yyyy = SQLDateTimeToken.YYYY.getText();
    String yy = SQLDateTimeToken.YY.getText();
    // Only one year token is substituted: the four-digit one when the input contains it, otherwise
    // the two-digit one.
    if (StringUtils.containsIgnoreCase(input, yyyy)) {
      output = StringUtils.replaceIgnoreCase(output, yyyy, datetimeTokenMap.get(SQLDateTimeToken.YYYY));
    } else {
      output = StringUtils.replaceIgnoreCase(output, yy, datetimeTokenMap.get(SQLDateTimeToken.YY));
    }

    // Containment is checked on the original input, not on the partly rewritten output, and only
    // one of HH24 or HH is substituted.
    if (input.contains(SQLDateTimeToken.HH24.getText())) {
      output = output.replace(SQLDateTimeToken.HH24.getText(), datetimeTokenMap.get(SQLDateTimeToken.HH24));
    } else {
      output = output.replace(SQLDateTimeToken.HH.getText(), datetimeTokenMap.get(SQLDateTimeToken.HH));
    }

    // String.replace rejects a null replacement, so MM, MON, MI and SS must each have an entry in
    // the date and time tokens; the StringUtils calls instead return the text unchanged when their
    // replacement is null.
    output = output.replace(SQLDateTimeToken.MM.getText(), datetimeTokenMap.get(SQLDateTimeToken.MM));
    output = output.replace(SQLDateTimeToken.MON.getText(), datetimeTokenMap.get(SQLDateTimeToken.MON));
    String dd = SQLDateTimeToken.DD.getText();
    output = StringUtils.replaceIgnoreCase(output, dd, datetimeTokenMap.get(SQLDateTimeToken.DD));

    output = output.replace(SQLDateTimeToken.MI.getText(), datetimeTokenMap.get(SQLDateTimeToken.MI));
    output = output.replace(SQLDateTimeToken.SS.getText(), datetimeTokenMap.get(SQLDateTimeToken.SS));

    return replaceAmPm(output);
  }

  /**
   * Substitutes at most one of three tokens, trying AM_PM, then AM, then PM, and all three become
   * the dialect's AM_PM text.
   */
  private String replaceAmPm(String format) {
    String ampm = SQLDateTimeToken.AM_PM.getText();
    String am = SQLDateTimeToken.AM.getText();
    String pm = SQLDateTimeToken.PM.getText();
    if (StringUtils.containsIgnoreCase(format, ampm)) {
      return StringUtils.replaceIgnoreCase(format, ampm, datetimeTokenMap.get(SQLDateTimeToken.AM_PM));
    } else if (StringUtils.containsIgnoreCase(format, am)) {
      return StringUtils.replaceIgnoreCase(format, am, datetimeTokenMap.get(SQLDateTimeToken.AM_PM));
    }
    return StringUtils.replaceIgnoreCase(format, pm, datetimeTokenMap.get(SQLDateTimeToken.AM_PM));
  }

  /**
   * The clause must be configured and every value non-null. Values are inserted via toString into
   * a copy of the clause's template, so the dialect's own template keeps no values.
   */
  public String createSql(SQLClause name, Map<String, Object> values) {
    StringTemplate template = StringTemplate.format(sqlClauses.get(name).toString());
    values.forEach((key, value) -> template.put(key, value.toString()));
    return template.build();
  }

  /**
   * Wraps each argument in a SQLFunctionArg without a declared type and passes it to the
   * SQLFunctionArg overload, where any casting happens.
   */
  public String createSql(SQLFunctionName name, Object... args) {
    SQLFunctionArg[] functionArgs = Arrays.stream(args)
            .map(SQLFunctionArg::new)
            .toArray(SQLFunctionArg[]::new);
    return createSql(name, functionArgs);
  }

  /**
   * The typed overloads for one, two and three arguments pair each value with its SQLParameterType
   * and pass them on unchanged.
   */
  public String createSql(SQLFunctionName name, Object arg1, SQLParameterType type1) {
    return createSql(name, new SQLFunctionArg(arg1, type1));
  }

  public String createSql(SQLFunctionName name, Object arg1, SQLParameterType type1,
                          Object arg2, SQLParameterType type2) {
    return createSql(name, new SQLFunctionArg(arg1, type1), new SQLFunctionArg(arg2, type2));
  }

  public String createSql(SQLFunctionName name, Object arg1, SQLParameterType type1,
                          Object arg2, SQLParameterType type2, Object arg3, SQLParameterType type3) {
    return createSql(name,
            new SQLFunctionArg(arg1, type1),
            new SQLFunctionArg(arg2, type2),
            new SQLFunctionArg(arg3, type3));
  }

  /**
   * Generates sql for a function, casting the arguments and the result to the types
   * the base dialect declares for that function.
   *
   * @param name sql function name
   * @param args list of sql function args
   * @return generated sql
   */
  public String createSql(SQLFunctionName name, SQLFunctionArg... args) {
    // The base dialect, not this one, decides argument and result types; a function missing from
    // the base gets no input types and a null output type.
    SQLDialect base = getRootSQLDialect();
    boolean foundInBase = base.hasFunction(name);
    List<SQLParameterType> requiredInputTypes = foundInBase ? base.getFunction(name).getInputTypes() : List.of();

    SQLDialectTypeCaster caster = new SQLDialectTypeCaster(this);
    Object[] input;
    // With no required input types the raw argument values are passed to translate uncast;
    // otherwise the count must match, for example two declared types with three arguments throws.
    if (requiredInputTypes.isEmpty()) {
      input = Arrays.stream(args).map(SQLFunctionArg::getArgument).toArray();
    } else if (requiredInputTypes.size() != args.length) {
      throw InsightsException.unknown("incorrect createSql is being used");
    } else {
      // Argument i is cast to the base's i-th input type, so arguments must follow the order the
      // base declares.
      input = IntStream.range(0, args.length).mapToObj(i -> caster.cast(args[i], requiredInputTypes.get(i))).toArray();
    }

    // The SQL itself comes from this dialect's function, and getFunction throws if it is missing
    // here or has no SQL, even when the base has it.
    String sql = getFunction(name).translate(input);

    // The base dialect is parsed a second time here to read the output type.
    SQLParameterType requiredOutputType = foundInBase ? getRootSQLDialect().getFunction(name).getOutputType() : null;

    // The translated SQL is passed through the caster once more, with the base's output type or
    // null when the function is not in the base.
    return caster.cast(sql, requiredOutputType);
  }

  /**
   * A null argument returns this dialect itself; otherwise a new dialect is built from this one's
   * entries and then filled from that's.
   */
  public SQLDialect merge(SQLDialect that) {
    if (that == null) {
      return this;
    }
    // Supported data types are the union of both lists, with duplicates dropped and order lost by
    // the HashSet.
    Set<String> mergedDataTypes = new HashSet<>(this.supportedDataTypes);
    mergedDataTypes.addAll(that.supportedDataTypes);

    // The constructor's validation sees only this dialect's entries, the merged identifier setting
    // and the merged data types; entries from that are added after it.
    SQLDialect newDialect = new SQLDialect(this.id,
            this.superClass,
            mergeIdentifierSetting(that.identifierSetting),
            this.sqlClauses,
            this.sqlCapabilities,
            this.getWindowFunctions(),
            this.getSqlFunctionsAsList(),
            this.columnTypes,
            this.sqlPlaceholders,
            this.datetimeTokenMap,
            this.dateFormatMap,
            new ArrayList<>(mergedDataTypes),
            this.mapToFieldTypes,
            this.sqlErrorStates);

    // putIfAbsent keeps this dialect's value for any key present in both, so only keys missing
    // here are taken from that.
    that.sqlClauses.forEach(newDialect.sqlClauses::putIfAbsent);
    that.sqlCapabilities.forEach(newDialect.sqlCapabilities::putIfAbsent);
    that.windowFunctions.forEach(newDialect.windowFunctions::putIfAbsent);
    that.sqlFunctions.forEach(newDialect.sqlFunctions::putIfAbsent);
    that.columnTypes.forEach(newDialect.columnTypes::putIfAbsent);
    that.sqlPlaceholders.forEach(newDialect.sqlPlaceholders::putIfAbsent);
    that.datetimeTokenMap.forEach(newDialect.datetimeTokenMap::putIfAbsent);
    that.dateFormatMap.forEach(newDialect.dateFormatMap::putIfAbsent);
    that.mapToFieldTypes.forEach(newDialect.mapToFieldTypes::putIfAbsent);
    that.sqlErrorStates.forEach(newDialect.sqlErrorStates::putIfAbsent);

    return newDialect;
  }

  /**
   * Merges field by field: each identifier property that is null here is taken from that, so the
   * new enquoter is built from the combined setting.
   */
  private SQLIdentifier mergeIdentifierSetting(SQLIdentifier that) {
    final SQLIdentifier setting = this.identifierSetting;
    if (setting == null) {
      return that;
    }
    if (that == null) {
      return setting;
    }

    return new SQLIdentifier(setting.getEscapeCharacter() == null ? that.getEscapeCharacter() : setting.getEscapeCharacter(),
            setting.getCharactersToEscape() == null ? that.getCharactersToEscape() : setting.getCharactersToEscape(),
            setting.getOpenEnquoteCharacter() == null ? that.getOpenEnquoteCharacter() : setting.getOpenEnquoteCharacter(),
            setting.getCloseEnquoteCharacter() == null ? that.getCloseEnquoteCharacter() : setting.getCloseEnquoteCharacter(),
            setting.getMaxLength() == null ? that.getMaxLength() : setting.getMaxLength(),
            setting.getTablePrefix() == null ? that.getTablePrefix() : setting.getTablePrefix(),
            setting.getIndexPrefix() == null ? that.getIndexPrefix() : setting.getIndexPrefix());
  }

  /**
   * Looks up a configured sql or window function.
   *
   * @param name function name to fetch its sql
   * @return sql function
   */
  public SQLFunction getFunction(SQLFunctionName name) {
    // Looks in the sql functions first and the window functions second; the two sections cannot
    // share a name, since validate keeps window types out of the sql functions.
    SQLFunction function;
    if (sqlFunctions.containsKey(name)) {
      function = sqlFunctions.get(name);
    } else if (windowFunctions.containsKey(name)) {
      function = windowFunctions.get(name);
    } else {
      throw name.toInsightsError().exception("name", name.getText());
    }

    // A configured function whose SQL is null counts as missing and throws the same error as an
    // absent one.
    if (function.getSql() == null) {
      throw name.toInsightsError().exception("name", name.getText());
    }
    return function;
  }

  /**
   * Only the sql functions are searched, so a window function returns false here even though
   * getFunction would find it.
   */
  public boolean hasFunction(SQLFunctionName name) {
    return sqlFunctions.containsKey(name) && sqlFunctions.get(name).getSql() != null;
  }

  /**
   * Missing capabilities default to false.
   */
  public boolean supportCapability(Capabilities capabilities) {
    return getCapabilities().getOrDefault(capabilities, false);
  }

  /**
   * Checks every listed capability before throwing, so the error names all unsupported ones joined
   * by commas.
   */
  public void assertCapabilities(List<Capabilities> expectedCapabilities) {
    List<String> unsupportedCapabilityNames = new ArrayList<>();
    for (Capabilities capability : expectedCapabilities) {
      if (!supportCapability(capability)) {
        unsupportedCapabilityNames.add(capability.getText());
      }
    }

    if (!unsupportedCapabilityNames.isEmpty()) {
      throw Errors.UNSUPPORTED_CAPABILITY.exception("name", String.join(",", unsupportedCapabilityNames));
    }
  }

  /**
   * An empty list means no restriction and every type is accepted; otherwise the type is
   * lower-cased with Locale.US and compared with the stored lower-cased names.
   */
  public boolean supportsType(String type) {
    if (supportedDataTypes.isEmpty()) {
      return true;
    }
    return supportedDataTypes.contains(type.toLowerCase(Locale.US));
  }

  public String enquote(String simpleName) {
    return identifierEnquoter.enquote(simpleName);
  }

  public String enquote(Table value) {
    return identifierEnquoter.enquote(value);
  }

  /**
   * Maps a thrown sql exception to an insights exception, using the
   * dialect's configured sql error states. Only a few common states
   * are handled.
   *
   * @param  sqlException sql exception
   * @return mapped exception
   */
  public Optional<InsightsException> getError(SQLException sqlException) {
    // A blank or missing SQL state yields an empty result, as does a state that matches no
    // configured code.
    String sqlState = sqlException.getSQLState();
    if (StringUtils.isNotBlank(sqlState)) {
      // Configured codes are compared ignoring case; if several error states share a code, the
      // first the map yields is used.
      final SQLErrorState targetState = getSqlErrorStates().entrySet().stream()
              .filter(stateCode -> sqlState.equalsIgnoreCase(stateCode.getValue()))
              .findFirst()
              .map(Map.Entry::getKey)
              .orElse(null);

      if (targetState == null) {
        return Optional.empty();
      }

      switch (targetState) {
        // Both datetime states become the same timestamp error carrying the driver message and the
        // original exception as cause.
        case INVALID_DATETIME_FORMAT:
        case DATETIME_OVERFLOW:
          return Optional.of(new InsightsException(Errors.ERROR_TO_TIMESTAMP.buildError("detail", sqlException.getMessage()), sqlException));
        case QUERY_CANCELLED:
          return Optional.of(new InsightsException(Errors.SQL_TIMEOUT.buildError(), sqlException));
        case CONNECTION_FAILED:
          return Optional.of(new InsightsException(Errors.SQL_CONNECTION_FAILED.buildError("msg", sqlException.getMessage()), sqlException));
        // These cases create the error without keeping the SQL exception as cause, and only the
        // last two pass on its message.
        case CANNOT_CONNECT_NOW:
          return Optional.of(Errors.DATABASE_ERROR.exception());
        case SSL_CERTIFICATE_INVALID:
          return Optional.of(Errors.SSL_HANDSHAKE_FAILED.exception());
        case GENERIC_SQL_ERROR:
          return Optional.of(Errors.GENERIC_SQL_ERROR.exception(sqlException.getMessage()));
        case PERMISSION_ERROR:
          return Optional.of(Errors.DATABASE_MISSING_PERMISSION.exception(sqlException.getMessage()));
        default:
          return Optional.empty();
      }
    } else {
      return Optional.empty();
    }
  }

  /**
   * Spatial support needs the capability set to true, both the EXTENT and GEOMETRY_TYPE clauses
   * configured, and at least one database type mapped to geometry or geography.
   */
  public boolean supportSpatial() {
    return getCapabilities().containsKey(Capabilities.SPATIAL_SUPPORT) && getCapabilities().get(Capabilities.SPATIAL_SUPPORT) &&
            sqlClauses.containsKey(SQLClause.EXTENT) && sqlClauses.containsKey(SQLClause.GEOMETRY_TYPE) &&
            (supportsGeometry() || supportsGeography());
  }

  /**
   * True when any database type name maps to the GEOMETRY field type.
   */
  public boolean supportsGeometry() {
    return mapToFieldTypes.containsValue(SQLParameterType.GEOMETRY);
  }

  /**
   * True when any database type name maps to the GEOGRAPHY field type.
   */
  public boolean supportsGeography() {
    return mapToFieldTypes.containsValue(SQLParameterType.GEOGRAPHY);
  }
}
