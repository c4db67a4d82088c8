/*
 * Turns the text of a .cpg file into a Charset, or returns null when no mapping works. A name the
 * runtime already knows is used as it is. Otherwise the text is split into a word of letters and a
 * number, and the number becomes an ISO, Shift_JIS, ASMO-708 or "cp" charset name.
 */
package com.esri.insights.shapefile;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for parsing the contents of a .cpg (code page) file, such as
 * "OEM 1252", "DOS 850", "ISO 88597" or "ALARABI".
 */
public class EsriCodePage {
    private static Pattern esriCodePagePattern = Pattern.compile("([A-Za-z]+) ([0-9]+)");

    public static Charset parse(String codePageName) {
        try {
            return Charset.forName(codePageName);
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
            try {
                if (codePageName.equals("ALARABI")) {
                    return Charset.forName("DOS-720");
                }
                // find() accepts the pair anywhere in the text, so "OEM 1252" yields group 1 "OEM"
                // and group 2 "1252". The word is upper-cased, so "iso" counts as "ISO".
                Matcher m = EsriCodePage.esriCodePagePattern.matcher(codePageName);
                if (!(m.find())) {
                    return null; // Failure
                }
                final String standard = m.group(1).toUpperCase();
                final String id = m.group(2);
                if (standard.equals("ISO")) {
                    // The first four digits form the family and the rest follow a dash, so "ISO
                    // 88597" becomes "iso-8859-7".
                    return Charset.forName("iso-" + id.substring(0, 4) + "-" + id.substring(4));
                }
                else if (standard.equals("OEM")) {
                    switch (Integer.parseInt(id)) {
                        case 932:
                            return Charset.forName("Shift_JIS");
                        case 708:
                            return Charset.forName("ASMO-708");
                        default:
                            return Charset.forName("cp" + id);
                    }
                }
                else {
                    // Assume any other standard is microsoft.
                    return Charset.forName("cp" + id);
                }
            } catch (IllegalCharsetNameException | UnsupportedCharsetException e2) {
                return null; // Failure.
            }
        }
    }
}
