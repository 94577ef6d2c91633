/*
 * Decides whether a checked URL is blocked. It first compares the URL's content categories with
 * the parental control level, then compares its reputation score with the reputation level. check
 * reads the switches and levels from WtpSettings and writes the reason into the result's
 * blockType.
 */
package com.pelsavio.tmmssuite.wtp.urlfilter;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlCheckResult;

public class ParentControlChecker {
    public boolean checkParentControl(int level, int nType) {
        if (level != 0 &&
                level != 1 &&
                level != 2) {
            return false;
        }
        int[] pcConfig;
        // Levels 0, 1 and 2 each pick their own category list, and any other level has already
        // been rejected above.
        if (level == 0) {
            pcConfig = BlockConfig.PC_LEVEL0_CATEGORIES;
        } else if (level == 1) {
            pcConfig = BlockConfig.PC_LEVEL1_CATEGORIES;
        } else {
            pcConfig = BlockConfig.PC_LEVEL2_CATEGORIES;
        }
        int[] pTypes = {0, 0, 0, 0};
        // each of the four bytes of nType holds one category
        for (int i = 0; i < pTypes.length; i++) {
            // Byte i counts from the top, and the right shift keeps the sign. For nType 0x01020304
            // the values are 1, 2, 3 and 4, while a byte of 0x80 or more comes out negative.
            pTypes[i] = (nType << i * 8) >> (3 * 8);
        }
        Logger.verbose("In checkParentControl, nType = " + nType + ", type=" +
                pTypes[0] + ", " + pTypes[1] + ", " + pTypes[2] + ", " + pTypes[3]);
        // Returns true as soon as any configured category equals any of the four bytes.
        for (int j = 0; j < pcConfig.length; j++) {
            for (int pType : pTypes) {
                if (pcConfig[j] == pType) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean checkWebReputation(int level, int nScore, boolean bSystemAllWhitelist) {
        if (level != 0 &&
                level != 1 &&
                level != 2) {
            return false;
        }

        // a score of 71 is never blocked in this mode
        if (bSystemAllWhitelist && (71 == nScore)) {
            return false;
        }

        Logger.debug("In checkWebReputation, nScore = " + nScore + " WtpBlockConfig.WRS_LEVEL_SCORES[nWRSLevel] = " + BlockConfig.WRS_LEVEL_SCORES[level]);

        // Returns true, meaning blocked, when the score is at or below the chosen level's
        // threshold.
        return nScore <= BlockConfig.WRS_LEVEL_SCORES[level];
    }

    public boolean check(UrlCheckResult info, boolean bSystemAllWhitelist) {
        WtpSettings settings = WtpSettings.getInstance();
        boolean ret = false;

        // Parental control is tried first, and the reputation check runs only when it did not
        // block. So blockType is 1 for a category block and 0 for a reputation block, and it stays
        // unchanged when nothing blocks.
        if (settings.get(WtpSettings.pcStatus)
                && !info.pcException
                && checkParentControl(settings.get(WtpSettings.pcLevel), info.category)) {
            info.blockType = 1;
            ret = true;
        }
        if (!ret && settings.isWrsStatus()
                && !info.wrsException
                && checkWebReputation(settings.get(WtpSettings.wrsLevel), info.score, bSystemAllWhitelist)) {
            info.blockType = 0;
            ret = true;
        }
        return ret;
    }
}
