/*
 * Describes one dashboard feature card: its id, description text, status code, highlight flag and
 * click handler, which FeatureCardAdapter reads when binding. Static arrays hold card orders, and
 * visibleIds picks one of them when the class is initialised, based on ProviderConfig. The
 * constructor may replace the given status with the scanning code -20 while a scan is in progress.
 * That state is fixed at construction unless setStatus changes it later.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.view.View;

import com.pelsavio.tmmssuite.antimalware.scan.ScanAgent;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.scanner.healthcheck.HealthCheckHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FeatureItem {
    /**
     * Feature identifiers.
     */
    public static final int FEATURE_ID_SCANNER = 0;
    /**
     * The ids are sparse. The adapter's switch maps each one to an icon and title, and an id
     * outside this set gets neither.
     */
    public static final int FEATURE_ID_APP_MANAGER = 8;
    public static final int FEATURE_ID_LDP = 4;
    public static final int FEATURE_ID_CONTENT_SHIELD = 10;
    public static final int FEATURE_ID_SYSTEM_TUNER = 7;
    public static final int FEATURE_ID_FB_SCANNER = 6;
    public static final int FEATURE_ID_PARENTAL_CONTROL = 11;
    public static final int FEATURE_ID_WIFI_CHECKER = 2;
    public static final int FEATURE_ID_PAYGUARD = 12;

    /**
     * Default order of the feature cards.
     */
    private static final Integer[] defaultIds = new Integer[]{
            FEATURE_ID_SCANNER,
            FEATURE_ID_CONTENT_SHIELD,
            FEATURE_ID_WIFI_CHECKER,
            FEATURE_ID_PAYGUARD,
            FEATURE_ID_SYSTEM_TUNER,
            FEATURE_ID_APP_MANAGER,
            FEATURE_ID_PARENTAL_CONTROL,
            FEATURE_ID_FB_SCANNER,
            FEATURE_ID_LDP
    };

    /**
     * Order of the feature cards used when ProviderConfig.isFeatureEDisabled() is true.
     */
    private static final Integer[] primaryIds = new Integer[]{
            FEATURE_ID_SCANNER,
            FEATURE_ID_CONTENT_SHIELD,
            FEATURE_ID_WIFI_CHECKER,
            FEATURE_ID_PAYGUARD,
            FEATURE_ID_FB_SCANNER,
            FEATURE_ID_PARENTAL_CONTROL,
            FEATURE_ID_SYSTEM_TUNER,
            FEATURE_ID_APP_MANAGER,
            FEATURE_ID_LDP
    };

    /**
     * Shorter order of 7 feature cards, currently unused.
     */
    private static final Integer[] fallbackIds = new Integer[]{
            FEATURE_ID_SCANNER,
            FEATURE_ID_CONTENT_SHIELD,
            FEATURE_ID_WIFI_CHECKER,
            FEATURE_ID_PAYGUARD,
            FEATURE_ID_PARENTAL_CONTROL,
            FEATURE_ID_SYSTEM_TUNER,
            FEATURE_ID_APP_MANAGER
    };


    /**
     * Stores which feature cards should be visible in the UI.
     */
    public static final List<Integer> visibleIds = buildVisibleIds();

    /**
     * Runs once, at class initialisation, so later changes in ProviderConfig do not reorder the
     * cards. The list is backed by the static array, and the unmodifiable wrapper rejects add,
     * remove and set through visibleIds.
     */
    private static List<Integer> buildVisibleIds() {
        Integer[] ids;

        if (ProviderConfig.isFeatureEDisabled()) {
            ids = primaryIds;
        } else {
            ids = defaultIds;
        }

        return Collections.unmodifiableList(Arrays.asList(ids));
    }


    private int id;
    private String text;
    private int status;
    private boolean highlighted;
    private View.OnClickListener clickListener;

    public FeatureItem(int id, String text, int status, boolean highlighted, View.OnClickListener clickListener) {
        this.id = id;
        this.text = text;
        this.status = status;
        this.highlighted = highlighted;
        this.clickListener = clickListener;
        //scanning
        if (id < 0) {
            return;
        }
        ScanAgent agent = ScanAgent.getInstance();
        // && binds tighter than ||, so this reads as (agent running with another scan enabled) or
        // a health-check scan. The health-check branch applies even when getInstance returns null.
        if (agent != null && agent.isRunning() && agent.isOtherScanEnabled() || HealthCheckHelper.isScanning()) {
            // -11 is the expired status, -20 the scanning status
            if (this.status != -11) {
                this.status = -20;
            }
        }
    }

    public int getId() {
        return id;
    }

    /**
     * Sets the status directly, without the expired guard the constructor applies.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getText() {
        return text;
    }

    public int getStatus() {
        return status;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }
}
