/*
 * Keeps a time-limited activation. activate writes the current time, encrypted through
 * SecretKeyStore, to a timestamp file in the user data directory. checkActivation later decrypts
 * that time and fails once more than MAX_ACTIVE_DAYS whole days have passed, so activate must run
 * before any check can succeed.
 */
package com.esri.insights.desktop;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public final class InsightsLicense {

    /**
     * Resolved once, when the class loads, from the INSIGHTS_USERDATA variable.
     */
    private static final String FILE_PATH =
            String.format("%s/timestamp", EnvVariables.USERDATA.get());
    private static final int MAX_ACTIVE_DAYS = 30; // one month.

    private InsightsLicense() {

    }

    public static void activate() {
        // Overwrites any earlier timestamp, so activating again restarts the period.
        try (PrintWriter printWriter = new PrintWriter(FILE_PATH, "UTF-8")) {
            printWriter.write(SecretKeyStore.encrypt(String.valueOf(System.currentTimeMillis())));
        } catch (IOException e) {
            throw InsightsException.unknown("failed to activate license", e);
        }
    }

    public static void checkActivation() {
        Path filePath = Paths.get(FILE_PATH);
        File file = new File(FILE_PATH);
        if(!file.exists()) {
            throw Errors.NOT_ACTIVATED.exception();
        }
        try {
            List<String> encryptedTimeStampList = Files.readAllLines(filePath);
            // Joins the lines without separators, which removes any line breaks from the stored
            // text before decryption.
            String encryptedTimeStamp = encryptedTimeStampList.stream().collect(Collectors.joining());
            // A decrypted value that is not a number throws NumberFormatException, which the
            // IOException handler below does not wrap.
            long timeStamp = Long.parseLong(SecretKeyStore.decrypt(encryptedTimeStamp));
            // toDays truncates, so 30 days and 23 hours counts as 30 and still passes, while 31
            // whole days fails.
            long daysPassed = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - timeStamp);
            if (daysPassed > MAX_ACTIVE_DAYS) {
                throw Errors.LICENSE_EXPIRED.exception();
            }
        } catch (IOException e) {
            throw InsightsException.unknown("failed to confirm activation", e);
        }
    }
}
