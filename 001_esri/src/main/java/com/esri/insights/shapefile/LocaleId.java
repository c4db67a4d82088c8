/*
 * Maps the one-byte locale ids of the enum constants to code page numbers, descriptions and
 * runtime charsets, in both directions. Each constant derives its charset name once, in the
 * constructor, from its code page. lookup(int) finds a constant by id, lookup(Charset) finds the
 * first constant whose charset name resolves to an equal Charset, and toCharset() resolves a
 * constant's own name. The charset lookup and toCharset both check runtime support first and give
 * null when nothing fits, so callers must handle null from all three.
 */
package com.esri.insights.shapefile;

import java.nio.charset.Charset;

/**
 * This enum class provides the mapping between the locale ids, the code pages
 * and the text description of the code page.
 */
public enum LocaleId {
    /**
     * Each constant holds a locale id, the code page it uses and a readable description, and its
     * name repeats the id in hex, as CP_1C holds 0x1C with code page 863. Several ids share one
     * code page: 437 backs CP_01, CP_09, CP_0B and others, and 1252 backs CP_03, CP_57, CP_58 and
     * CP_59. Every description ending in a star uses code page 850, the alternative to 437 for the
     * same language, as CP_0E against CP_0D. Ids are listed in rising order and none repeats, so
     * lookup by id finds at most one constant.
     */
    CP_01(0x01, 437, "U.S. MS-DOS"), CP_02(0x02, 850, "International MS-DOS"), CP_03(
            0x03,
            1252,
            "Window ANSI"), CP_08(0x08, 865, "Danish OEM"), CP_09(0x09, 437, "Dutch OEM"), CP_0A(0x0A, 850, "Dutch OEM*"), CP_0B(
                    0x0B,
                    437,
                    "Finnish OEM"), CP_0D(0x0D, 437, "French OEM"), CP_0E(0x0E, 850, "French OEM*"), CP_0F(0x0F, 437, "German OEM"), CP_10(
                            0x10,
                            850,
                            "German OEM*"), CP_11(
                                    0x11,
                                    437,
                                    "Italian OEM"), CP_12(0x12, 850, "Italian OEM*"), CP_13(0x13, 932, "Japanese Shift-JIS"), CP_14(
                                            0x14,
                                            850,
                                            "Spanish OEM*"), CP_15(
                                                    0x15,
                                                    437,
                                                    "Swedish OEM"), CP_16(0x16, 850, "Swedish OEM*"), CP_17(0x17, 865, "Norwegian OEM"), CP_18(
                                                            0x18,
                                                            437,
                                                            "Spanish OEM"), CP_19(0x19, 437, "English OEM (Britain)"), CP_1A(
                                                                    0x1A,
                                                                    850,
                                                                    "English OEM (Britain)*"), CP_1B(
                                                                            0x1B,
                                                                            437,
                                                                            "English OEM (U.S.)"), CP_1C(0x1C, 863, "French OEM (Canada)"), CP_1D(
                                                                                    0x1D,
                                                                                    850,
                                                                                    "French OEM*"), CP_1F(0x1F, 852, "Czech OEM"), CP_22(0x22, 852, "Hungarian OEM"), CP_23(0x23, 852, "Polish OEM"), CP_24(
                                                                                            0x24,
                                                                                            860,
                                                                                            "Portugese OEM"), CP_25(0x25, 850, "Potugese OEM*"), CP_26(
                                                                                                    0x26,
                                                                                                    866,
                                                                                                    "Russian OEM"), CP_37(
                                                                                                            0x37,
                                                                                                            850,
                                                                                                            "English OEM (U.S.)*"), CP_40(0x40,
                                                                                                                                          852,
                                                                                                                                          "Romanian O"
                                                                                                                                              +
                                                                                                                                              "EM"), CP_4D(
                                                                                                                                                      0x4D,
                                                                                                                                                      936,
                                                                                                                                                      "Chinese GBK (PRC)"), CP_4E(0x4E, 949, "Korean (ANSI/OEM)"), CP_4F(
                                                                                                                                                              0x4F,
                                                                                                                                                              950,
                                                                                                                                                              "Chinese Big 5 (Taiwan)"), CP_50(
                                                                                                                                                                      0x50,
                                                                                                                                                                      874,
                                                                                                                                                                      "Thai (ANSI/OEM)"), CP_57(
                                                                                                                                                                              0x57,
                                                                                                                                                                              1252,
                                                                                                                                                                              "ANSI"), CP_58(
                                                                                                                                                                                      0x58,
                                                                                                                                                                                      1252,
                                                                                                                                                                                      "Western European ANS"
                                                                                                                                                                                          +
                                                                                                                                                                                          "I"), CP_59(
                                                                                                                                                                                                  0x59,
                                                                                                                                                                                                  1252,
                                                                                                                                                                                                  "Spanish ANSI"), CP_64(
                                                                                                                                                                                                          0x64,
                                                                                                                                                                                                          852,
                                                                                                                                                                                                          "Eastern European MS-D"
                                                                                                                                                                                                              +
                                                                                                                                                                                                              "OS"), CP_65(
                                                                                                                                                                                                                      0x65,
                                                                                                                                                                                                                      866,
                                                                                                                                                                                                                      "Russian MS-DOS"), CP_66(
                                                                                                                                                                                                                              0x66,
                                                                                                                                                                                                                              865,
                                                                                                                                                                                                                              "Nordic MS-DOS"), CP_67(
                                                                                                                                                                                                                                      0x67,
                                                                                                                                                                                                                                      861,
                                                                                                                                                                                                                                      "Icelandic MS-DOS"),
    /**
     * The second group continues the ids from 0x6A to 0xCC. The 0xC8 to 0xCC entries use the 125x
     * code pages, so for example CP_C9 maps to 1251 and resolves through the name "cp1251".
     */
    CP_6A(0x6A, 737, "Greek MS-DOS (437G)"), CP_6B(0x6B, 857, "Turkish MS-DOS"), CP_6C(
            0x6C,
            863,
            "French-Canadian MS-DOS"), CP_78(0x78, 950, "Taiwan Big 5"), CP_79(0x79, 949, "Hangul (Wansung)"), CP_7A(
                    0x7A,
                    936,
                    "PRC GBK"), CP_7B(0x7B, 932, "Japanese Shift-JIS"), CP_7C(0x7C, 874, "Thai Windows/MS-DOS"), CP_86(
                            0x86,
                            737,
                            "Greek OEM"), CP_87(0x87, 852, "Slovenian OEM"), CP_88(0x88, 857, "Turkish OEM"), CP_C8(
                                    0xC8,
                                    1250,
                                    "Eastern European Windows"), CP_C9(0xC9, 1251, "Russian Windows"), CP_CA(0xCA, 1254, "Turkish Windows"), CP_CB(
                                            0xCB,
                                            1253,
                                            "Greek Windows"), CP_CC(
                                                    0xCC,
                                                    1257,
                                                    "Baltic Windows")

    ;

    /**
     * The locale id matched by lookup(int). It has no getter, so other code reaches a constant by
     * id only through lookup.
     */
    private int id;
    /**
     * The raw code page number as given to the constructor. getCodePage returns it unchanged even
     * for 932, whose charset name is not built from the number.
     */
    private int codePage;
    /**
     * The description returned by getName. It plays no part in either lookup.
     */
    private String name;
    /**
     * The runtime charset name derived from the code page in the constructor. lookup(Charset) and
     * toCharset both resolve this string, never the number.
     */
    private String charsetName;

    /**
     * Enum constructors run once per constant when the class loads, so every field is fixed for
     * the life of the program.
     */
    LocaleId(int id, int codePage, String name) {
        this.id = id;
        this.name = name;
        this.codePage = codePage;
        // Code page 932 gets the name "Shift_JIS", and every other page gets "cp" plus its number,
        // so 850 becomes "cp850" and 1252 becomes "cp1252". The name is only stored here. Runtime
        // support is checked later, at lookup or conversion time, so building the enum does not
        // fail for a page the runtime lacks.
        switch (codePage) {
            case 932:
                this.charsetName = "Shift_JIS";
                break;
            default:
                this.charsetName = "cp" + codePage;
                break;
        }
    }

    /**
     * Finds the entry with the given locale id, or null if there is none.
     */
    public static LocaleId lookup(int lcid) {
        // A linear scan over values() in declaration order. Ids are distinct, so the first match
        // is the only one. Ids with no constant, such as 0x04 or 0x0C, and any negative number
        // fall through to null. For example, lookup(0x26) returns CP_26 with code page 866, while
        // lookup(0x04) returns null.
        for (LocaleId id : values()) {
            if (id.id == lcid) {
                return id;
            }
        }
        return null;
    }

    /**
     * Returns the first constant, in declaration order, whose charset name is supported and
     * resolves to a Charset equal to the argument, or null if none does.
     */
    public static LocaleId lookup(Charset charset) {
        for (LocaleId id : values()) {
            // isSupported is checked first so that Charset.forName is reached only for names the
            // runtime has. The scan stops at the first hit, so a charset shared by several
            // constants maps to the earliest one: the charset for "cp1252" returns CP_03 rather
            // than CP_57, CP_58 or CP_59, and the one for "cp437" returns CP_01. A null argument
            // equals no Charset, so it yields null. Each call resolves the names afresh, up to one
            // forName per constant.
            if (Charset.isSupported(id.charsetName) && Charset.forName(id.charsetName).equals(charset)) {
                return id;
            }
        }
        // Reached when no supported charset name equals the argument, including when the runtime
        // supports none of the candidates.
        return null;
    }

    /**
     * Returns the description as written in the table, for display only.
     */
    public String getName() {
        return name;
    }

    /**
     * Gives the number from the table, not the charset, so CP_13 returns 932 while toCharset
     * resolves "Shift_JIS".
     */
    public int getCodePage() {
        return codePage;
    }

    /**
     * Resolves the stored name on each call. It returns null, rather than throwing, when the
     * runtime lacks that charset, so callers need a fallback for null.
     */
    public Charset toCharset() {
        if (Charset.isSupported(charsetName)) {
            return Charset.forName(charsetName);
        }
        return null;
    }
}
