/*
 * Maps an integer tag to a freshly built tutorial flow: a short array of TutorialPage objects,
 * each holding a new fragment and linked to its neighbours through nextPage and previousPage. In
 * each flow the last page's nextPage points back to the first page, so forward navigation cycles,
 * while the first page's previousPage is null. getSteps picks the builder by tag and returns a new
 * array and new fragments on every call. The factory is a lazily created singleton.
 */
package com.pelsavio.tmmssuite.consumer.main.ui.Tutorial;

public class TutorialFlowFactory {
    private static TutorialFlowFactory instance;

    /**
     * Creates the shared instance on the first call; every later call returns that same object.
     */
    public static TutorialFlowFactory getInstance() {
        if (instance == null) {
            instance = new TutorialFlowFactory();
        }

        return instance;
    }

    /**
     * Flow of four pages: the two draw-over pages and then the two app-info pages. Forward links
     * run 0→1→2→3→0, and backward links stop at page 0, whose previousPage is null.
     */
    private TutorialPage[] buildFourStepFlow() {
        DrawOverOffFragment drawoverf_off = new DrawOverOffFragment();
        DrawOverOnFragment drawoverf_on  = new DrawOverOnFragment();
        AppInfoFragment appinfo_on = new AppInfoFragment();
        AppPermissionOffFragment appinfo_off = new AppPermissionOffFragment();

        //build a cycle
        TutorialPage[] pages = new TutorialPage[4];
        // Every slot is filled before any linking, because the links below read neighbours out of
        // the array and would otherwise store null.
        for(int i = 0; i< pages.length; i++) {
            pages[i] = new TutorialPage();
        }

        pages[0].fragment = drawoverf_off;
        pages[0].nextPage = pages[1];
        pages[0].previousPage = null;

        pages[1].fragment = drawoverf_on;
        pages[1].nextPage = pages[2];
        pages[1].previousPage = pages[0];

        pages[2].fragment = appinfo_on;
        pages[2].nextPage = pages[3];
        pages[2].previousPage = pages[1];

        pages[3].fragment = appinfo_off;
        pages[3].nextPage = pages[0];
        pages[3].previousPage = pages[2];

        return pages;
    }


    /**
     * The two-page flows share one shape: page 0 has next page 1 and no previous, and page 1 has
     * page 0 as both its next and its previous.
     */
    private TutorialPage[] buildDrawOverFlow() {
        DrawOverOffFragment drawoverf_off = new DrawOverOffFragment();
        DrawOverInfoFragment drawoverf_on  = new DrawOverInfoFragment();

        //build a cycle
        TutorialPage[] pages = new TutorialPage[2];
        for(int i = 0; i< pages.length; i++) {
            pages[i] = new TutorialPage();
        }

        pages[0].fragment = drawoverf_off;
        pages[0].nextPage = pages[1];
        pages[0].previousPage = null;

        pages[1].fragment = drawoverf_on;
        // Wrapping to page 0 means moving forward from the last page restarts the flow instead of
        // reaching a null page.
        pages[1].nextPage = pages[0];
        pages[1].previousPage = pages[0];

        return pages;
    }

    private TutorialPage[] buildUsageAccessFlow() {
        UsageAccessFragment usageaccess_off = new UsageAccessFragment();
        UsageAccessEnableFragment usageaccess_on = new UsageAccessEnableFragment();

        //build a cycle
        TutorialPage[] pages = new TutorialPage[2];
        for(int i = 0; i< pages.length; i++) {
            pages[i] = new TutorialPage();
        }

        pages[0].fragment = usageaccess_off;
        pages[0].nextPage = pages[1];
        pages[0].previousPage = null;

        pages[1].fragment = usageaccess_on;
        pages[1].nextPage = pages[0];
        pages[1].previousPage = pages[0];

        return pages;
    }

    private TutorialPage[] buildAccessibilityFlow() {
        AccessibilityFragment access_off = new AccessibilityFragment();
        AccessibilityEnableFragment access_on = new AccessibilityEnableFragment();

        //build a cycle
        TutorialPage[] pages = new TutorialPage[2];
        for(int i = 0; i< pages.length; i++) {
            pages[i] = new TutorialPage();
        }

        pages[0].fragment = access_off;
        pages[0].nextPage = pages[1];
        pages[0].previousPage = null;

        pages[1].fragment = access_on;
        pages[1].nextPage = pages[0];
        pages[1].previousPage = pages[0];

        return pages;
    }

    private TutorialPage[] buildAppPermissionFlow() {
        AppInfoFragment appinfo_on = new AppInfoFragment();
        AppPermissionOffFragment appinfo_off = new AppPermissionOffFragment();

        //build a cycle
        TutorialPage[] pages = new TutorialPage[2];
        for(int i = 0; i< pages.length; i++) {
            pages[i] = new TutorialPage();
        }

        pages[0].fragment = appinfo_on;
        pages[0].nextPage = pages[1];
        pages[0].previousPage = null;

        pages[1].fragment = appinfo_off;
        pages[1].nextPage = pages[0];
        pages[1].previousPage = pages[0];

        return pages;
    }

    /**
     * Tags 0, 5 and 6 all give the app-permission flow, and 2 and 7 the usage-access flow. Any
     * other tag falls through to default and returns null. The switch unboxes step_tag, so a null
     * tag throws NullPointerException.
     */
    public TutorialPage[] getSteps(Integer step_tag) {
        TutorialPage[] page_list = null;

        switch(step_tag){
            case 0:
                page_list = buildAppPermissionFlow();
                break;
            case 1:
                page_list = buildAccessibilityFlow();
                break;
            case 2:
                page_list = buildUsageAccessFlow();
                break;
            case 3:
                page_list = buildDrawOverFlow();
                break;
            case 4:
                page_list = buildFourStepFlow();
                break;
            case 5:
            case 6:
                page_list = buildAppPermissionFlow();
                break;
            case 7:
                page_list = buildUsageAccessFlow();
                break;
            default:
        }

        return page_list;
    }
}
