/*
 * Immutable set of CSV writing options (separator, quote and escape characters, quoting rules,
 * line ending), made through a builder. CsvGenerator reads these options to set up its cell
 * writer, and it rejects a config whose escape character differs from its quote character.
 */
package com.esri.insights.commonfile.operations.csv;

public final class CsvConfig {
  private final char separator;
  private final char quoteChar;
  private final boolean quoteAll;
  private final boolean quoteNull;
  private final char escapeChar;
  private final String lineEnd;

  private CsvConfig(char separator,
                    char quoteChar,
                    boolean quoteAll,
                    boolean quoteNull,
                    char escapeChar,
                    String lineEnd) {
    this.separator = separator;
    this.quoteChar = quoteChar;
    this.quoteAll = quoteAll;
    this.quoteNull = quoteNull;
    this.escapeChar = escapeChar;
    this.lineEnd = lineEnd;
  }

  public char getSeparator() {
    return separator;
  }

  public char getQuoteChar() {
    return quoteChar;
  }

  /**
   * When true, every cell is wrapped in the quote character, not only cells that need it.
   */
  public boolean shouldQuoteAll() {
    return quoteAll;
  }

  /**
   * When false, CsvGenerator writes null cells through EmptyNullsCellWriter instead of the plain
   * writer.
   */
  public boolean shouldQuoteNull() {
    return quoteNull;
  }

  public char getEscapeChar() {
    return escapeChar;
  }

  public String getLineEnd() {
    return lineEnd;
  }

  public static CsvConfigBuilder builder() {
    return new CsvConfigBuilder();
  }

  protected static class CsvConfigBuilder {
    /**
     * Unless a setter overrides them, the defaults give comma-separated, fully quoted cells,
     * unquoted nulls and newline line endings.
     */
    private char separator = ',';
    private char quoteChar = '"';
    private boolean quoteAll = true;
    private boolean quoteNull;
    /**
     * Defaults to the quote character because CsvGenerator throws if the two differ.
     */
    private char escapeChar = '"';
    private String lineEnd = "\n";

    public CsvConfigBuilder setSeparator(char separator) {
      this.separator = separator;
      return this;
    }

    public CsvConfigBuilder setQuoteChar(char quoteChar) {
      this.quoteChar = quoteChar;
      return this;
    }

    public CsvConfigBuilder setQuoteAll(boolean quoteAll) {
      this.quoteAll = quoteAll;
      return this;
    }

    public CsvConfigBuilder setQuoteNull(boolean quoteNull) {
      this.quoteNull = quoteNull;
      return this;
    }

    public CsvConfigBuilder setEscapeChar(char escapeChar) {
      this.escapeChar = escapeChar;
      return this;
    }

    public CsvConfigBuilder setLineEnd(String lineEnd) {
      this.lineEnd = lineEnd;
      return this;
    }

    /**
     * No checks happen here. A mismatched escape and quote character only fails later, when
     * CsvGenerator is constructed.
     */
    public CsvConfig build() {
      return new CsvConfig(separator, quoteChar, quoteAll, quoteNull, escapeChar, lineEnd);
    }
  }
}
