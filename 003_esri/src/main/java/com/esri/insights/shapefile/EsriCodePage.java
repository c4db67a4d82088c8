package com.esri.insights.shapefile;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/*
  Wraps standard library charset lookup but additionally understands some ESRI specific code page identifiers
 */
public class EsriCodePage {
    /**
     * Uses find, so the letters-space-digits pair may appear anywhere in the name, for example
     * "ISO 88591".
     */
    private static final Pattern esriCodePagePattern = Pattern.compile("([A-Za-z]{1,10}) ([0-9]{1,6})");
    private EsriCodePage() {
        throw new IllegalStateException("Utility class");
    }

    @Nullable
    public static Charset parse(String codePageName) {
        try {
            // Standard charset names and aliases are tried first.
            return Charset.forName(codePageName);
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
            try {
                Matcher m = esriCodePagePattern.matcher(codePageName);
                if (!m.find()) {
                    return null;
                }

                String standard = m.group(1).toUpperCase();
                String id = m.group(2);

                // Make the common ISO 8859 based character sets work
                if ("ISO".equals(standard)) {
                    // Splits after the fourth digit, so "ISO 88591" becomes "iso-8859-1". Ids
                    // shorter than 4 digits throw and give null.
                    return Charset.forName("iso-"+id.substring(0,4)+"-"+id.substring(4));
                }

                if ("OEM".equals(standard)) {
                    // OEM code pages whose names are not CP prefixed
                    switch (Integer.parseInt(id)) {
                        case 708:
                            return Charset.forName("ASMO-708");
                        case 932:
                            return Charset.forName("Shift_JIS");
                        default:
                            return Charset.forName("cp"+id);
                    }
                }
                // Others are CP prefixed in the standard library
                return Charset.forName("cp"+id);
            } catch (Exception e1) {
                // Any failure in the fallback gives null, so callers must handle a null charset.
                return null;
            }
        }
    }
}
