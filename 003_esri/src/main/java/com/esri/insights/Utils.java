/*
 * Derives unique names by adding or incrementing a numeric suffix, builds compact random IDs,
 * wraps Commons Lang random helpers and searches exception cause chains. getUniqueNameFor trims
 * the candidate and then passes it to renameDuplicate until it no longer equals any entry of
 * otherNames, ignoring case. A Suffixer supplies the pattern that splits a name into base and
 * digits, and the separator placed before the new number.
 */
package com.esri.insights;

import com.esri.insights.api.utils.IdentifierUtils;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.RandomUtils;

/**
 * Utility methods.
 */
public final class Utils {

    /**
     * Throwing here makes reflective instantiation fail as well.
     */
    private Utils() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * Regex pattern used to clean up base64 generated UUID.
     */
    private static final Pattern RE_CLEAN_UUID = Pattern.compile("[-_=]");

    public static String getUniqueNameFor(String name, Collection<String> otherNames, Suffixer suffixer) {
        return getUniqueNameFor(name, otherNames, Integer.MAX_VALUE, suffixer);
    }

    public static String getUniqueNameFor(String name, Collection<String> otherNames, int maxLength, Suffixer suffixer) {
        name = IdentifierUtils.trim(name, maxLength);

        AtomicReference<String> n = new AtomicReference<>(name);
        // For example, if report and report_1 are taken, report becomes report_1 and then
        // report_2.
        while (otherNames.stream().anyMatch(f -> f.equalsIgnoreCase(n.get()))) {
            n.set(renameDuplicate(n.get(), maxLength, suffixer));
        }
        return n.get();
    }

    private static String renameDuplicate(String name, int maxLength, Suffixer suffixer) {
        String baseName = name;
        String suffix;

        // try to guess the base name from the specified duplicate name,
        String startsAt = "1";
        Matcher matcher = suffixer.pattern.matcher(name);
        // With UNDERSCORE, report_3 gives base report and suffix _4, and report_ gives _1. Plain
        // report does not match, so it also gets _1. EMPTY always matches: it turns layer2 into
        // layer3 and layer into layer1.
        if (matcher.matches()) {
            baseName = matcher.group("name");
            String seq = matcher.group("suffix");
            if (seq == null || seq.isEmpty()) {
                suffix = suffixer.separator + startsAt;
            } else {
                // BigInteger handles digit runs of any length, such as timestamps.
                BigInteger s = new BigInteger(seq).add(BigInteger.ONE);
                suffix = suffixer.separator + s;
            }
        } else {
            // doesn't match pattern
            suffix = suffixer.separator + startsAt;
        }

        // trim name to ensure it doesn't go over the max even with the added suffix
        name = IdentifierUtils.trim(baseName, maxLength - suffix.length()) + suffix;
        return name;
    }

    /**
     * Generates a URL safe UUID in base64-like format.
     */
    public static String generateId() {
        UUID uuid = UUID.randomUUID();
        // The 16 bytes encode to 24 URL-safe Base64 characters ending in two '=' signs. Removing
        // '=', '-' and '_' leaves at most 22 characters.
        int byteSize = 16;
        ByteBuffer bb = ByteBuffer.wrap(new byte[byteSize]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return RE_CLEAN_UUID.matcher(Base64.getUrlEncoder().encodeToString(bb.array())).replaceAll("");
    }

    public static String randomAlphanumeric(int count) {
        return RandomStringUtils.randomAlphanumeric(count);
    }

    public static int randomInteger(int startInclusive, int endExclusive) {
        // Commons Lang throws IllegalArgumentException for a negative start or for an end below
        // the start.
        return RandomUtils.nextInt(startInclusive, endExclusive);
    }

    /**
     * Inspects the execution exception to find a cause of the specified type.
     */
    public static <T extends Throwable> Optional<T> findCause(Throwable e, Class<T> cause) {
        // Checks e itself first and then each getCause in turn, so an outer match wins over deeper
        // ones. Reaching null yields empty.
        if (e == null) {
            return Optional.empty();
        }
        if (cause.isInstance(e)) {
            return Optional.of((T) e);
        }
        return Utils.findCause(e.getCause(), cause);
    }

    /**
     * The pattern must define the groups name and suffix, which renameDuplicate reads by name.
     */
    public static class Suffixer {
        public static final Suffixer UNDERSCORE = new Suffixer(Pattern.compile("(?<name>.*)_(?<suffix>\\d*)$"), "_");
        public static final Suffixer EMPTY = new Suffixer(Pattern.compile("(?<name>.*?)(?<suffix>\\d*)$"), "");

        final Pattern pattern;
        final String separator;

        Suffixer(Pattern pattern, String separator) {
            this.pattern = pattern;
            this.separator = separator;
        }
    }
}
