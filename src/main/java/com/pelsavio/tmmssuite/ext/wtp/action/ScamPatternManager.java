/*
 * Loads scam patterns from an encrypted XML file in the updater's pattern folder and matches page
 * text against them by Dice similarity. load decrypts the file and parses it under the write lock,
 * replacing the shared static list, while match scans that list under the read lock. match returns
 * the first pattern whose similarity exceeds the remotely configured rate. The pattern version
 * from the XML is kept statically for logging. ScamPatternUpdater calls load at init and again
 * after a successful download.
 */
package com.pelsavio.tmmssuite.ext.wtp.action;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Xml;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.encrypt.CipherUtil2;
import com.pelsavio.tmmssuite.tracker.RemoteConfigManager;
import com.pelsavio.tmmssuite.util.StringSimilarity;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.xmlpull.v1.XmlPullParser;

public class ScamPatternManager {
    /**
     * Key handed to CipherUtil2.decrypt for the pattern file contents in load.
     */
    private static String encryptKey = "YOUR_PATTERN_KEY";
    private static String patternFileName = "scam_pattern";
    private static String fileExtension = ".xml";

    private static Context appContext = null;
    /**
     * Starts empty and changes only when a VERSION tag is parsed; parseXml does not reset it, so a
     * file without that tag keeps the previous value.
     */
    private static String version = "";

    /**
     * Shared by all callers; parseXml fills it while load holds the write lock, and match iterates
     * it under the read lock.
     */
    private static List<ScamPatternItem> patterns = new ArrayList<ScamPatternItem>();

    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Result of one match call; index stays -1 unless a pattern exceeds the threshold, and
     * isMatched tests exactly that.
     */
    public static class ScamMatchResult {
        private int index = -1;
        private String name;
        private double rate = 0.0;

        public int getIndex() {
            return this.index;
        }

        public void set(int index, String name, double rate) {
            this.index = index;
            this.name = name;
            this.rate = rate;
        }

        public double getRate() {
            return rate;
        }

        public String getName() {
            return name;
        }

        public boolean isMatched() {
            return (this.index >= 0);
        }

        @Override
        @NonNull
        public String toString() {
            return String.format(Locale.ENGLISH, "[PatternId: %d, %s, Rate: %f]", this.index, this.name, this.rate);
        }
    }

    @NonNull
    public static ScamMatchResult match(final String text) {
        ScamMatchResult result = new ScamMatchResult();

        // Empty or null text yields an unmatched result without taking the lock.
        if (TextUtils.isEmpty(text)) {
            return result;
        }

        // Removes the manufacturer string and swaps the model string for the word DEVICE before
        // comparison, so the text compared does not carry this handset's own names.
        String newText = text.replace(Build.MANUFACTURER, "").replace(Build.MODEL, " DEVICE ");

        lock.readLock().lock();
        for (int i = 0; i < patterns.size(); i++) {
            ScamPatternItem item = patterns.get(i);
            double rate = StringSimilarity.diceSimilarity(item.getKey(), newText, false);
            // The threshold is re-read from remote config for each pattern, and the test is
            // strict. For example, with a threshold of 0.80, a rate of 0.80 does not match and
            // 0.81 does.
            double diceCoeff = RemoteConfigManager.getWtpScamMatchRate();
            Logger.debug("ScamPattern", String.format(Locale.ENGLISH, "PatternId %d, %s, Rate %.2f, MatchRate %.2f", i, item.getName(), rate, diceCoeff));

            if (rate > diceCoeff) {
                Logger.debug("ScamPattern", String.format(Locale.ENGLISH, "Detected by PatternId %d, %s", i, item.getName()));
                result.set(i, item.getName(), rate);
                // The first pattern over the threshold wins, so the item order in the file decides
                // which pattern is reported.
                break;
            }
        }
        lock.readLock().unlock();

        return result;
    }

    public static String getPatternDir() {
        return ScamPatternUpdater.getPatternFolder();
    }

    /**
     * Keeps the application context, then reads, decrypts and parses the pattern file. If the file
     * is absent or decrypts to empty text, nothing is parsed and the previously loaded patterns
     * stay in place.
     */
    public static void load(Context ctx) {
        appContext = ctx.getApplicationContext();

        ByteArrayInputStream tmpIn = null;
        InputStream in = null;

        try {
            File patternFile = new File(getPatternDir(), patternFileName + fileExtension);
            if (patternFile.exists()) {
                String pattern = ViewUtil.readFile(patternFile.getAbsolutePath(), false);
                pattern = CipherUtil2.decrypt(encryptKey, pattern);

                if (!TextUtils.isEmpty(pattern)) {
                    tmpIn = new ByteArrayInputStream(pattern.getBytes());
                }
            }

            // in and tmpIn refer to the same stream, so the finally block closes whatever was
            // opened.
            if (tmpIn != null) {
                in = tmpIn;
            }

            if (in != null) {
                // Parsing under the write lock keeps match from seeing the list while it is
                // cleared and refilled.
                lock.writeLock().lock();
                parseXml(in);
                lock.writeLock().unlock();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ViewUtil.closeStream(in);
        }

        Logger.info("ScamPattern", "Pattern Version in Xml: " + version + ", Num: " + patterns.size());
    }

    /**
     * Clears the list first, then pull-parses. A VERSION tag sets the version, and each item tag
     * adds its name attribute and trimmed text. An IOException stops the loop, and other
     * exceptions end the parse, so a damaged file leaves only the items read before the error.
     */
    private static void parseXml(InputStream inputStream) {
        try {
            patterns.clear();

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            int type = parser.getEventType();

            while (type != XmlPullParser.END_DOCUMENT) {
                try {
                    String node = parser.getName();
                    String name = parser.getAttributeValue(null, "name");

                    switch (type) {
                        // All events other than these two are skipped.
                        case XmlPullParser.START_DOCUMENT:
                            break;

                        case XmlPullParser.START_TAG:
                            if ("VERSION".equalsIgnoreCase(node)) {
                                // nextText leaves the parser on the closing tag, and the next()
                                // call below then moves past it.
                                version = parser.nextText();
                                Logger.debug("ScamPattern", "Scam Pattern Version:" + version);
                            } else if ("item".equalsIgnoreCase(node)) {
                                ScamPatternItem item = new ScamPatternItem();
                                String key = parser.nextText().trim();

                                item.setNameAndKey(name, key);
                                patterns.add(item);
                                Logger.verbose("ScamPattern", "node: " + node + ", name: " + name + ", key: " + key);
                            }
                            break;
                    }

                    type = parser.next();
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Returns the version from the last parsed file, or an empty string if none has set it.
     */
    public static String getVersion() {
        return version;
    }
}
