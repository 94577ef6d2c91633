/*
 * Adapter that shows the report cards, one per SortKey, in a RecyclerView, and routes taps to
 * detail screens or to setup dialogs. setData copies and sorts the cards, reads the package lists
 * from ReportDataManager, and works out the largest counts and the bar width that updateCardView
 * later uses to size each activity bar. bindCard fills a card by its type and enabled state, sets
 * its margins and attaches click listeners. The three reused ReportDialogs share dialogType with
 * the pending flags. A confirm in one dialog is finished by a later call from the host to
 * showPendingDialog or showPendingVpnDialog.
 */
package com.pelsavio.appreport.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.utils.Utils;
import com.pelsavio.appreport.PermissionHelper;
import com.pelsavio.appreport.ReportHelper;
import com.pelsavio.appreport.WtpHelper;
import com.pelsavio.appreport.activity.ReportDetailAppActivity;
import com.pelsavio.appreport.activity.ReportDetailPGMActivity;
import com.pelsavio.appreport.activity.ReportDetailWifiActivity;
import com.pelsavio.appreport.activity.ReportDetailWtpActivity;
import com.pelsavio.appreport.cache.ReportDataManager;
import com.pelsavio.appreport.cache.SortKey;
import com.pelsavio.appreport.custom.widget.ReportDialog;
import com.pelsavio.appreport.model.AppEntry;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.main.ui.permission.AllowPermissionsActivity;
import com.pelsavio.tmmssuite.consumer.vpn.VpnUtil;
import com.pelsavio.tmmssuite.core.util.PackageUtils;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.util.PermissionUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.wtp.settings.WtpSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Recycler item provider
 */
public class ReportItemProvider extends RecyclerView.Adapter {
  /**
   * Looks up the card's child views once per inflated layout so that each bind only sets text,
   * images, visibility and sizes.
   */
  class CardViewHolder extends RecyclerView.ViewHolder {
    private View line;
    private ImageView badge;
    private RelativeLayout protectLayout;
    private TextView riskNum;
    private TextView riskFound;
    private TextView activityNum;
    private TextView title;
    private ImageView icon;

    public CardViewHolder(@NonNull View itemView) {
      super(itemView);
      title = (TextView) itemView.findViewById(R.id.tv_card_title);
      icon = (ImageView) itemView.findViewById(R.id.img_card_icon);
      activityNum = (TextView) itemView.findViewById(R.id.tv_activity_num);
      riskNum = (TextView) itemView.findViewById(R.id.tv_risk_num);
      riskFound = (TextView) itemView.findViewById(R.id.tv_risk_found);
      protectLayout = (RelativeLayout) itemView.findViewById(R.id.rl_protect);
      badge = (ImageView) itemView.findViewById(R.id.img_badge);
      line = itemView.findViewById(R.id.view_line);
    }
  }

  /**
   * Sorted private copy of the cards passed to setData. Every bind, the item count and the maximum
   * counts read from this list.
   */
  private ArrayList<SortKey> cards;
  /**
   * Passed unchanged to each detail activity as the "time_frame_type" extra.
   */
  private int timeFrameType;
  private Context context;
  private LayoutInflater inflater;
  /**
   * Shared by both measuring methods, and each of them sets its own text size before it measures.
   */
  private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Largest risk count among the cards. computeBarMaxWidth reads it, so it must be updated before
   * that method runs.
   */
  private int maxRiskCount = 0;
  /**
   * Largest activity count among the cards, the denominator when a card's bar width is scaled.
   */
  private int maxActivityCount = 0;
  /**
   * Pixel width that a bar gets when its card has the largest activity count.
   */
  private int barMaxWidth = 0;
  private List<String> browsingItems;
  private List<String> emailItems;
  private List<String> socialItems;
  private List<String> otherItems;
  /**
   * Enabled package list from ReportDataManager. The helper calls that check, enable or build
   * dialog items all take it as their list argument.
   */
  private List<String> whitelist;
  /**
   * Entries last built for the list dialog by showPendingDialog.
   */
  private List<AppEntry> dialogItems;
  private List<String> vpnBlockedList;
  private Handler handler;
  private ReportDialog appDialog;
  private ReportDialog listDialog;
  private ReportDialog otherDialog;

  /**
   * Set when the permission dialog is confirmed. showPendingDialog clears it and carries on the
   * flow that dialogType names.
   */
  private boolean pendingDialog = false;
  /**
   * Set when the list dialog is confirmed with packages not in knownSet. showPendingVpnDialog
   * clears it once the VPN reports on.
   */
  private boolean pendingVpnAction = false;
  /**
   * Category code shared by the dialogs: 1 browsing, 2 email, 3 social, 4 banking, 5 Wi-Fi, 6
   * other, matching the card types the click listeners pass. -1 until a dialog sets it.
   */
  private int dialogType = -1;
  /**
   * Stays true until the first setData call that is not from the cache, so the enabled flags are
   * captured only once.
   */
  private boolean firstLoad = true;
  private boolean fromCache = true;
  /**
   * One slot per card type 1 to 6, stored at index type minus 1. Card type 0 has no slot.
   */
  private boolean[] cardEnabled = new boolean[6];
  /**
   * Packages that ReportDataManager reports as already enabled. It sorts confirmed selections into
   * known and new packages.
   */
  private HashSet<String> knownSet;

  /**
   * Keeps the context for inflating layouts, reading resources, measuring text and starting
   * activities. The handler receives message 2 after some dialog confirmations.
   */
  public ReportItemProvider(@NonNull Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
    inflater = LayoutInflater.from(context);
  }

  /**
   * Set data
   */
  public void setData(ArrayList<SortKey> cards, int timeFrameType, boolean fromCache) {
    // Copies the list so that sorting does not reorder the caller's list and later changes to the
    // caller's list do not reach the adapter.
    this.cards = new ArrayList<>(cards);
    this.timeFrameType = timeFrameType;
    this.fromCache = fromCache;
    this.whitelist = ReportDataManager.getInstance().getEnabledPackages();
    this.vpnBlockedList = ReportDataManager.getInstance().getVpnBlockedPackages();
    this.browsingItems = ReportDataManager.getInstance().getBrowsingPackages();
    this.emailItems = ReportDataManager.getInstance().getEmailPackages();
    this.socialItems = ReportDataManager.getInstance().getSocialPackages();
    this.otherItems = ReportDataManager.getInstance().getOtherPackages();
    this.knownSet = ReportDataManager.getInstance().getEnabledPackageSet();

    // Sorts by SortKey's own ordering, which sets the display order of the cards.
    Collections.sort(this.cards);
    // Order matters: computeBarMaxWidth measures the text of maxRiskCount, so both maximums must
    // be current before it runs.
    updateMaxActivityCount();
    updateMaxRiskCount();
    computeBarMaxWidth();

    // Cached data never uses up the first load, so the flags come from the first fresh data set.
    // Later fresh loads leave them as they are.
    if (firstLoad && !fromCache) {
      firstLoad = false;
      loadCardEnabledFlags();
    }
  }

  /**
   * Runs at most once per confirmed permission dialog: it returns at once unless pendingDialog is
   * set, and it clears the flag before doing any work. For the browsing, email, social and other
   * categories, it needs the required permissions. It then either opens the list of that
   * category's packages or shows the feature-enabled toast. Banking and Wi-Fi only show the toast
   * when billing or the location feature checks pass.
   */
  public void showPendingDialog() {
    if (pendingDialog) {
      pendingDialog = false;
    } else {
      return;
    }

    switch (dialogType) {
      case 1:
        if (PermissionUtil.hasRequiredPermissions()) {
          if (PermissionHelper.containsAllItems(whitelist, browsingItems)) {
            dialogItems = buildItems(browsingItems);
            showListDialog(dialogItems, 1);
          } else {
            ReportHelper.showFeatureEnabledToast(context, 1);
          }
        }
        break;
      case 2:
        if (PermissionUtil.hasRequiredPermissions()) {
          if (PermissionHelper.containsAllItems(whitelist, emailItems)) {
            dialogItems = buildItems(emailItems);
            showListDialog(dialogItems, 2);
          } else {
            ReportHelper.showFeatureEnabledToast(context, 2);
          }
        }
        break;
      case 3:
        if (PermissionUtil.hasRequiredPermissions()) {
          if (PermissionHelper.containsAllItems(whitelist, socialItems)) {
            dialogItems = buildItems(socialItems);
            showListDialog(dialogItems, 3);
          } else {
            ReportHelper.showFeatureEnabledToast(context, 3);
          }
        }
        break;
      case 4:
        if (PermissionHelper.isBillingValid(context)) {
          ReportHelper.showFeatureEnabledToast(context, 4);
        }
        break;
      case 5:
        if (PermissionHelper.isLocationFeatureEnabled(context)) {
          ReportHelper.showFeatureEnabledToast(context, 5);
        }
        break;
      case 6:
        if (PermissionUtil.hasRequiredPermissions()) {
          if (PermissionHelper.containsAllItems(whitelist, otherItems)) {
            dialogItems = buildItems(otherItems);
            showListDialog(dialogItems, 6);
          } else {
            ReportHelper.showFeatureEnabledToast(context, 6);
          }
        }
        break;
    }
  }

  /**
   * Both conditions must hold. If the VPN is still off, the flag stays set and a later call can
   * show the toast for the category last stored in dialogType.
   */
  public void showPendingVpnDialog() {
    if (pendingVpnAction && VpnUtil.isVpnOn()) {
      pendingVpnAction = false;
      ReportHelper.showFeatureEnabledToast(context, dialogType);
    }
  }

  /**
   * Finds the largest activity count by a linear scan of cards. With an empty list the loop does
   * not run and the result is 0.
   */
  private void updateMaxActivityCount() {
    if (cards == null || cards.isEmpty()) {
      maxActivityCount = 0;
    }

    // The maximum starts at 0, so it never goes below 0 even if every count is lower.
    int maxCount = 0;
    for (SortKey key : cards) {
      if (key.getActivityCount() > maxCount) {
        maxCount = key.getActivityCount();
      }
    }
    maxActivityCount = maxCount;
  }

  /**
   * Same scan as updateMaxActivityCount, over risk counts. With an empty list the result is 0.
   */
  private void updateMaxRiskCount() {
    if (cards == null || cards.isEmpty()) {
      maxRiskCount = 0;
    }

    int maxCount = 0;
    for (SortKey key : cards) {
      if (key.getRiskCount() > maxCount) {
        maxCount = key.getRiskCount();
      }
    }
    maxRiskCount = maxCount;
  }

  // Width left for the activity bar after the margins, the risk label and the widest risk number
  private void computeBarMaxWidth() {
    // For example, on a 1080 px screen where 64 dp converts to 192 px, a plural label 200 px wide
    // and a risk number 60 px wide leave 1080 - 192 - 200 - 60 = 628 px. The result is truncated
    // to an int.
    barMaxWidth = (int) (
      ViewUtil.getScreenWidth(context) - Utils.convertDpToPixel(64) - measureMaxLineWidth(
        context.getResources().getString(R.string.report_risk_found_non_singular))
        - measureTextWidth(maxRiskCount + ""));
  }

  /**
   * Measures the widest line of a possibly multi-line label at the 12sp dimension and returns 0
   * for null or empty text.
   */
  private int measureMaxLineWidth(String text) {
    if (text == null || text.isEmpty()) {
      return 0;
    }

    // Splitting on newlines measures each line on its own, so the width is that of the longest
    // line and not of the whole string. A text made only of newlines splits into an empty array
    // and gives 0.
    String[] lines = text.split("\\n");
    if (lines == null || lines.length == 0) {
      return 0;
    }

    textPaint.setTextSize(context.getResources().getDimensionPixelOffset(R.dimen.common_text_12sp));
    Rect rect = new Rect();
    int width = 0;
    for (String line : lines) {
      // getTextBounds gives the tight pixel bounds of the glyphs, so the width can differ a little
      // from the advance width the TextView lays out.
      textPaint.getTextBounds(line, 0, line.length(), rect);
      if (rect.width() > width) {
        width = rect.width();
      }
    }
    return width;
  }

  /**
   * Measures the risk number at the 30sp dimension. "0" measures as 0 because a risk count of 0
   * hides the number, so no space is kept for it.
   */
  private int measureTextWidth(String text) {
    if (text == null || text.equals("0")) {
      return 0;
    }

    Rect rect = new Rect();
    textPaint.setTextSize(context.getResources().getDimensionPixelOffset(R.dimen.common_text_30sp));
    textPaint.getTextBounds(text, 0, text.length(), rect);
    return rect.width();
  }

  /**
   * Lists only the packages in the category that WtpHelper does not report as enabled, so the
   * dialog offers just the apps still to be turned on. Names and icons come from PackageUtils.
   */
  private ArrayList<AppEntry> buildItems(List<String> packageNames) {
    ArrayList<AppEntry> entries = new ArrayList<>();
    for (String name : packageNames) {
      if (!WtpHelper.isWtpAppEnabled(whitelist, name)) {
        entries.add(new AppEntry(-1, PackageUtils.getAppName(name), name, PackageUtils.getAppIcon(name), false));
      }
    }
    return entries;
  }

  /**
   * Does nothing while the list dialog is already showing or when there are no entries. An empty
   * list therefore leaves dialogType unchanged.
   */
  private void showListDialog(List<AppEntry> apps, int type) {
    if (listDialog != null && listDialog.isShowing()) {
      return;
    }

    if (apps == null || apps.isEmpty()) {
      return;
    }

    // Set before the dialog is shown because the confirm listener reads the field, not the
    // parameter, when it runs later.
    dialogType = type;

    // The dialog and its listener are created on the first call only. Later calls reuse them,
    // reset the popup type to 9 and load the new entries.
    if (listDialog == null) {
      listDialog = new ReportDialog(context, apps, 9);
      listDialog.setListener(new ReportDialog.ReportDialogListener() {
        @Override
        public void onConfirm(HashSet<String> selected) {
          // An empty confirmation changes nothing and leaves pendingVpnAction as it is.
          if (selected == null || selected.isEmpty()) {
            return;
          }
          saveSelectedItems(selected);
          // Without new items the feature is reported right away, otherwise after the VPN is on
          switch (dialogType) {
            case 1:
              // If every selected package is already in knownSet, saveSelectedItems did not reset
              // the VPN, so the toast shows and message 2 goes to the handler at once.
              if (!PermissionHelper.hasNewItem(new ArrayList<String>(selected), knownSet)) {
                ReportHelper.showFeatureEnabledToast(context, 1);
                handler.sendEmptyMessage(2);
                return;
              }
              break;
            case 2:
              if (!PermissionHelper.hasNewItem(new ArrayList<String>(selected), knownSet)) {
                ReportHelper.showFeatureEnabledToast(context, 2);
                handler.sendEmptyMessage(2);
                return;
              }
              break;
            case 3:
              if (!PermissionHelper.hasNewItem(new ArrayList<String>(selected), knownSet)) {
                ReportHelper.showFeatureEnabledToast(context, 3);
                handler.sendEmptyMessage(2);
                return;
              }
              break;
            case 6:
              if (!PermissionHelper.hasNewItem(new ArrayList<String>(selected), knownSet)) {
                ReportHelper.showFeatureEnabledToast(context, 6);
                handler.sendEmptyMessage(2);
                return;
              }
              break;
            default:
              return;
          }
          // Reached only for categories 1, 2, 3 and 6 when at least one selected package is new.
          // The toast waits for showPendingVpnDialog.
          pendingVpnAction = true;
        }

        @Override
        public void onCancel() {

        }
      });
    } else {
      listDialog.setPopupType(9);
      listDialog.setApps(apps);
    }
    listDialog.showDialog();
  }

  /**
   * Enables every selected package in the whitelist, with known packages first. The VPN is reset
   * only when a new package is among them. For example, with selected {a, b} and knownSet {a},
   * both get enabled and resetVpn runs once.
   */
  private void saveSelectedItems(HashSet<String> selected) {
    ArrayList<String> knownApps = new ArrayList<>();
    ArrayList<String> unknownApps = new ArrayList<>();

    for (String name : selected) {
      if (knownSet.contains(name)) {
        knownApps.add(name);
      } else {
        unknownApps.add(name);
      }
    }

    for (String app : knownApps) {
      WtpHelper.setWtpAppEnabled(whitelist, app, true);
    }

    for (String app : unknownApps) {
      WtpHelper.setWtpAppEnabled(whitelist, app, true);
    }

    if (!unknownApps.isEmpty()) {
      WtpHelper.resetVpn(context);
    }
  }

  /**
   * Dialog for a feature that is switched off. Popup types 3, 4, 5 and 6 turn on the WRS status
   * and then open the matching category list or show its toast. Type 7 turns on the Wi-Fi checker
   * and shows the toast for category 5. It is created once and reused, with only the popup type
   * changed.
   */
  private void showOtherDialog(int type) {
    if (otherDialog != null && otherDialog.isShowing()) {
      return;
    }

    if (otherDialog == null) {
      otherDialog = new ReportDialog(context, null, type);
      otherDialog.setListener(new ReportDialog.ReportDialogListener() {
        @Override
        public void onConfirm(HashSet<String> selected) {
          // Switches on the popup type stored in the reused dialog, so the type passed by the
          // latest call decides what a confirm does.
          int popupType = otherDialog.getPopupType();
          switch (popupType) {
            case 3:
              WtpSettings.getInstance().setWrsStatus(true);
              if (PermissionHelper.containsAllItems(whitelist, browsingItems)) {
                showListDialog(buildItems(browsingItems), 1);
              } else {
                ReportHelper.showFeatureEnabledToast(context, 1);
              }
              break;
            case 4:
              WtpSettings.getInstance().setWrsStatus(true);
              if (PermissionHelper.containsAllItems(whitelist, emailItems)) {
                showListDialog(buildItems(emailItems), 2);
              } else {
                ReportHelper.showFeatureEnabledToast(context, 2);
              }
              break;
            case 5:
              WtpSettings.getInstance().setWrsStatus(true);
              if (PermissionHelper.containsAllItems(whitelist, socialItems)) {
                showListDialog(buildItems(socialItems), 3);
              } else {
                ReportHelper.showFeatureEnabledToast(context, 3);
              }
              break;
            case 6:
              WtpSettings.getInstance().setWrsStatus(true);
              if (PermissionHelper.containsAllItems(whitelist, otherItems)) {
                showListDialog(buildItems(otherItems), 6);
              } else {
                ReportHelper.showFeatureEnabledToast(context, 6);
              }
              break;
            case 7:
              WtpSettings.getInstance().set(WtpSettings.wifiCheckerStatus, true);
              ReportHelper.showFeatureEnabledToast(context, 5);
              break;
          }
          // Sent after every confirm, including popup types that match no case.
          handler.sendEmptyMessage(2);
        }

        @Override
        public void onCancel() {
        }
      });
    } else {
      otherDialog.setPopupType(type);
    }
    otherDialog.showDialog();
  }

  @NonNull
  public CardViewHolder inflateCard(@NonNull ViewGroup parent, int viewType) {
    // Inflates with attachToRoot false: the RecyclerView attaches the view, and the view still
    // gets layout params of the parent's type, which bindCard casts to RecyclerView.LayoutParams.
    View itemView = inflater.inflate(R.layout.report_main_card, parent, false);
    return new CardViewHolder(itemView);
  }

  public void bindCard(@NonNull CardViewHolder holder, int position) {
    // Guards against binding before setData or against a stale position after the list shrank. The
    // holder then keeps whatever it last showed.
    if (cards == null || cards.isEmpty() || cards.size() <= position) {
      return;
    }

    SortKey card = cards.get(position);
    if (card == null) {
      return;
    }

    updateCardView(holder, card);
    // Both branches set all four margins because holders are recycled. The last card gets a larger
    // bottom margin, and any other card must reset it so that a reused view does not keep it.
    if (position == (cards.size() - 1)) {
      RecyclerView.LayoutParams layoutParams =
        (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
      layoutParams.setMargins(
        context.getResources().getDimensionPixelOffset(R.dimen.report_card_margin_left),
        0,
        context.getResources().getDimensionPixelOffset(R.dimen.report_card_margin_left),
        context.getResources().getDimensionPixelOffset(R.dimen.average_num_width));
      holder.itemView.setLayoutParams(layoutParams);
    } else {
      RecyclerView.LayoutParams layoutParams =
        (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
      layoutParams.setMargins(
        context.getResources().getDimensionPixelOffset(R.dimen.report_card_margin_left),
        0,
        context.getResources().getDimensionPixelOffset(R.dimen.report_card_margin_left),
        context.getResources().getDimensionPixelOffset(R.dimen.report_card_margin_left));
      holder.itemView.setLayoutParams(layoutParams);
    }
    // Listeners are reattached on every bind because a recycled holder may have shown a card of
    // another type.
    setCardClickListeners(holder, card);
  }

  /**
   * Every branch sets the visibility of each optional view it uses, since a recycled holder can
   * come with any earlier state. Card types 0 to 6 each choose a title, an icon and, for the bar,
   * a colour drawable. Email, social and other reuse the browsing description strings.
   */
  private void updateCardView(CardViewHolder holder, SortKey card) {
    // Count 0 means the card has no activity. The bar is hidden and the description is built with
    // a count of 0.
    if (card.getActivityCount() == 0) {
      // An enabled card with no activity shows only title, icon and the zero-count description:
      // badge, protect button, risk views and bar are all hidden.
      if (card.isEnabled()) {
        holder.badge.setVisibility(View.GONE);
        holder.protectLayout.setVisibility(View.GONE);
        holder.riskNum.setVisibility(View.GONE);
        holder.riskFound.setVisibility(View.GONE);
        holder.line.setVisibility(View.GONE);
        switch (card.getCardType()) {
          case 0:
            holder.title.setText(R.string.report_app_scan_card_title);
            holder.activityNum.setText(formatRiskDescription(0,
              R.string.report_app_scan_desc_singular, R.string.report_app_scan_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_appinstall);
            break;
          case 1:
            holder.title.setText(R.string.report_browsing_card_title);
            holder.activityNum.setText(formatRiskDescription(0,
              R.string.report_browsing_desc_singular, R.string.report_browsing_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_browsing);
            break;
          case 2:
            holder.title.setText(R.string.report_email_card_title);
            holder.activityNum.setText(formatRiskDescription(0,
              R.string.report_browsing_desc_singular, R.string.report_browsing_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_email);
            break;
          case 3:
            holder.title.setText(R.string.report_social_card_title);
            holder.activityNum.setText(formatRiskDescription(0,
              R.string.report_browsing_desc_singular, R.string.report_browsing_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_social);
            break;
          case 4:
            holder.title.setText(R.string.report_banking_card_title);
            holder.activityNum.setText(formatRiskDescription(0,
              R.string.report_banking_desc_singular, R.string.report_banking_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_banking);
            break;
          case 5:
            holder.title.setText(R.string.report_wifi_card_title);
            holder.activityNum.setText(formatRiskDescription(0, R.string.report_wifi_desc_singular,
              R.string.report_wifi_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_wifi);
            break;
          case 6:
            holder.title.setText(R.string.report_wtp_other_detail_page_title);
            holder.activityNum.setText(formatRiskDescription(0,
              R.string.report_browsing_desc_singular, R.string.report_browsing_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_other);
            break;
        }
      } else {
        // Disabled, no activity: the card shows the protect button with the turn-on text, and the
        // bar and risk views stay hidden.
        holder.badge.setVisibility(View.GONE);
        holder.protectLayout.setVisibility(View.VISIBLE);
        holder.riskNum.setVisibility(View.GONE);
        holder.riskFound.setVisibility(View.GONE);
        holder.activityNum.setText(R.string.report_turn_on_protect);
        holder.line.setVisibility(View.GONE);
        switch (card.getCardType()) {
          case 0:
            // The app-scan card is the exception: it shows the badge instead of the protect button
            // and replaces the turn-on text with its zero-count description.
            holder.badge.setVisibility(View.VISIBLE);
            holder.protectLayout.setVisibility(View.GONE);
            holder.title.setText(R.string.report_app_scan_card_title);
            holder.activityNum.setText(formatRiskDescription(0,
              R.string.report_app_scan_desc_singular, R.string.report_app_scan_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_appinstall);
            break;
          case 1:
            holder.title.setText(R.string.report_browsing_card_title);
            holder.icon.setImageResource(R.drawable.icon_report_browsing);
            break;
          case 2:
            holder.title.setText(R.string.report_email_card_title);
            holder.icon.setImageResource(R.drawable.icon_report_email);
            break;
          case 3:
            holder.title.setText(R.string.report_social_card_title);
            holder.icon.setImageResource(R.drawable.icon_report_social);
            break;
          case 4:
            holder.title.setText(R.string.report_banking_card_title);
            holder.icon.setImageResource(R.drawable.icon_report_banking);
            break;
          case 5:
            holder.title.setText(R.string.report_wifi_card_title);
            holder.icon.setImageResource(R.drawable.icon_report_wifi);
            break;
          case 6:
            holder.title.setText(R.string.report_wtp_other_detail_page_title);
            holder.icon.setImageResource(R.drawable.icon_report_other);
            break;
        }
      }
    } else {
      RelativeLayout.LayoutParams layoutParams =
        (RelativeLayout.LayoutParams) holder.line.getLayoutParams();
      // Bar length is this card's activity count as a share of the largest, scaled to barMaxWidth.
      // For example, count 5 with a maximum of 20 and barMaxWidth 400 px gives 100 px. This branch
      // runs only for a non-zero count, so for positive counts the ratio is at most 1.
      int width = (int) (card.getActivityCount() * 1.0f / maxActivityCount * barMaxWidth);
      // A bar never drops below the 3dp dimension. For example, a count of 1 with a maximum of
      // 1000 and a bar width of 400 px scales to 0 px and is raised to the minimum.
      int minWidth = context.getResources().getDimensionPixelOffset(R.dimen.common_margin_3dp);
      layoutParams.width = Math.max(width, minWidth);
      holder.line.setLayoutParams(layoutParams);
      holder.line.setVisibility(View.VISIBLE);
      if (card.isEnabled()) {
        holder.badge.setVisibility(View.GONE);
        holder.protectLayout.setVisibility(View.GONE);
        // The risk number and its label appear only for a non-zero risk count. The label follows
        // the count, singular for 1 and plural otherwise.
        if (card.getRiskCount() == 0) {
          holder.riskNum.setVisibility(View.GONE);
          holder.riskFound.setVisibility(View.GONE);
        } else {
          holder.riskNum.setVisibility(View.VISIBLE);
          holder.riskNum.setText(card.getRiskCount() + "");
          holder.riskFound.setText(getRiskFoundText(card.getRiskCount()));
          holder.riskFound.setVisibility(View.VISIBLE);
        }
        switch (card.getCardType()) {
          case 0:
            holder.title.setText(R.string.report_app_scan_card_title);
            holder.activityNum.setText(formatRiskDescription(card.getActivityCount(),
              R.string.report_app_scan_desc_singular, R.string.report_app_scan_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_appinstall);
            holder.line.setBackgroundResource(R.drawable.report_app_line_background);
            break;
          case 1:
            holder.title.setText(R.string.report_browsing_card_title);
            holder.activityNum.setText(formatRiskDescription(card.getActivityCount(),
              R.string.report_browsing_desc_singular, R.string.report_browsing_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_browsing);
            holder.line.setBackgroundResource(R.drawable.report_browser_line_background);
            break;
          case 2:
            holder.title.setText(R.string.report_email_card_title);
            holder.activityNum.setText(formatRiskDescription(card.getActivityCount(),
              R.string.report_browsing_desc_singular, R.string.report_browsing_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_email);
            holder.line.setBackgroundResource(R.drawable.report_email_line_background);
            break;
          case 3:
            holder.title.setText(R.string.report_social_card_title);
            holder.activityNum.setText(formatRiskDescription(card.getActivityCount(),
              R.string.report_browsing_desc_singular, R.string.report_browsing_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_social);
            holder.line.setBackgroundResource(R.drawable.report_social_line_background);
            break;
          case 4:
            holder.title.setText(R.string.report_banking_card_title);
            holder.activityNum.setText(formatRiskDescription(card.getActivityCount(),
              R.string.report_banking_desc_singular, R.string.report_banking_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_banking);
            holder.line.setBackgroundResource(R.drawable.report_bank_line_background);
            break;
          case 5:
            holder.title.setText(R.string.report_wifi_card_title);
            holder.activityNum.setText(formatRiskDescription(card.getActivityCount(),
              R.string.report_wifi_desc_singular, R.string.report_wifi_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_wifi);
            holder.line.setBackgroundResource(R.drawable.report_wifi_line_background);
            break;
          case 6:
            holder.title.setText(R.string.report_wtp_other_detail_page_title);
            holder.activityNum.setText(formatRiskDescription(card.getActivityCount(),
              R.string.report_browsing_desc_singular, R.string.report_browsing_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_other);
            holder.line.setBackgroundResource(R.drawable.report_wtp_others_line_background);
            break;
        }
      } else {
        // The badge shows on disabled cards with activity and is hidden on enabled ones.
        holder.badge.setVisibility(View.VISIBLE);
        holder.protectLayout.setVisibility(View.GONE);
        if (card.getRiskCount() == 0) {
          holder.riskNum.setVisibility(View.GONE);
          holder.riskFound.setVisibility(View.GONE);
        } else {
          holder.riskNum.setVisibility(View.VISIBLE);
          holder.riskNum.setText(card.getRiskCount() + "");
          holder.riskFound.setText(getRiskFoundText(card.getRiskCount()));
          holder.riskFound.setVisibility(View.VISIBLE);
        }
        switch (card.getCardType()) {
          case 0:
            holder.title.setText(R.string.report_app_scan_card_title);
            holder.activityNum.setText(formatRiskDescription(card.getActivityCount(),
              R.string.report_app_scan_desc_singular, R.string.report_app_scan_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_appinstall);
            holder.line.setBackgroundResource(R.drawable.report_app_line_background);
            break;
          case 1:
            holder.title.setText(R.string.report_browsing_card_title);
            holder.activityNum.setText(formatRiskDescription(card.getActivityCount(),
              R.string.report_browsing_desc_singular, R.string.report_browsing_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_browsing);
            holder.line.setBackgroundResource(R.drawable.report_browser_line_background);
            break;
          case 2:
            holder.title.setText(R.string.report_email_card_title);
            holder.activityNum.setText(formatRiskDescription(card.getActivityCount(),
              R.string.report_browsing_desc_singular, R.string.report_browsing_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_email);
            holder.line.setBackgroundResource(R.drawable.report_email_line_background);
            break;
          case 3:
            holder.title.setText(R.string.report_social_card_title);
            holder.activityNum.setText(formatRiskDescription(card.getActivityCount(),
              R.string.report_browsing_desc_singular, R.string.report_browsing_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_social);
            holder.line.setBackgroundResource(R.drawable.report_social_line_background);
            break;
          case 4:
            holder.title.setText(R.string.report_banking_card_title);
            holder.activityNum.setText(formatRiskDescription(card.getActivityCount(),
              R.string.report_banking_desc_singular, R.string.report_banking_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_banking);
            holder.line.setBackgroundResource(R.drawable.report_bank_line_background);
            break;
          case 5:
            holder.title.setText(R.string.report_wifi_card_title);
            holder.activityNum.setText(formatRiskDescription(card.getActivityCount(),
              R.string.report_wifi_desc_singular, R.string.report_wifi_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_wifi);
            holder.line.setBackgroundResource(R.drawable.report_wifi_line_background);
            break;
          case 6:
            holder.title.setText(R.string.report_wtp_other_detail_page_title);
            holder.activityNum.setText(formatRiskDescription(card.getActivityCount(),
              R.string.report_browsing_desc_singular, R.string.report_browsing_desc_non_singular));
            holder.icon.setImageResource(R.drawable.icon_report_other);
            holder.line.setBackgroundResource(R.drawable.report_wtp_others_line_background);
            break;
        }
      }
    }
  }

  /**
   * Fills the chosen string's format argument with the count as text, then parses it as HTML, so
   * the resource strings may carry markup.
   */
  private Spanned formatRiskDescription(int count, int singularId, int nonSingularId) {
    String des = "";
    // Only a count of exactly 1 uses the singular string. Zero and every larger count use the
    // plural, so 0, 2 and 17 read as plural. The result is parsed as HTML.
    if (count == 1) {
      des = String.format(context.getResources().getString(singularId), "" + count);
    } else {
      des = String.format(context.getResources().getString(nonSingularId), "" + count);
    }
    return Html.fromHtml(des);
  }

  private String getRiskFoundText(int count) {
    String des = "";
    // A count of 1 uses the singular label and every other value uses the plural.
    // computeBarMaxWidth measures the plural label.
    if (count == 1) {
      des = context.getResources().getString(R.string.report_risk_found_singular);
    } else {
      des = context.getResources().getString(R.string.report_risk_found_non_singular);
    }
    return des;
  }

  /**
   * Each card type's whole item opens its detail screen, while the protect button, which cards 1
   * to 6 have, starts the setup flow. Every handler does nothing while report data is loading.
   */
  private void setCardClickListeners(@NonNull CardViewHolder holder, SortKey card) {
    switch (card.getCardType()) {
      case 0:
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (!isReportUnlocked()) {
              return;
            }
            Intent intent = new Intent();
            // Detail pages for browsing, email, social and other share one activity and differ
            // only by the "report_wtp_page_type" extra, which carries the card type.
            intent.putExtra("time_frame_type", timeFrameType);
            intent.setClass(context, ReportDetailAppActivity.class);
            context.startActivity(intent);
          }
        });
        break;
      case 1:
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (!isReportUnlocked()) {
              return;
            }
            Intent intent = new Intent();
            intent.putExtra("time_frame_type", timeFrameType);
            intent.putExtra("report_wtp_page_type", 1);
            intent.setClass(context, ReportDetailWtpActivity.class);
            context.startActivity(intent);
          }
        });
        holder.protectLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (!isReportUnlocked()) {
              return;
            }
            // Order of checks: a valid license opens the upgrade screen, missing permissions open
            // the permission dialog, disabled WTP opens the feature dialog, and otherwise the
            // browsing list opens when containsAllItems passes. If it does not pass, the tap does
            // nothing.
            if (LicenseFacade.isLicenseValid(context)) {
              ReportHelper.launchUpgradeScreen(context);
            } else if (!PermissionUtil.hasRequiredPermissions()) {
              showReportDialog(0, 1);
            } else if (!PermissionHelper.isWtpEnabled()) {
              showOtherDialog(3);
            } else if (PermissionHelper.containsAllItems(whitelist, browsingItems)) {
              showListDialog(buildItems(browsingItems), 1);
            }
          }
        });
        break;
      case 2:
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (!isReportUnlocked()) {
              return;
            }
            Intent intent = new Intent();
            intent.putExtra("time_frame_type", timeFrameType);
            intent.putExtra("report_wtp_page_type", 2);
            intent.setClass(context, ReportDetailWtpActivity.class);
            context.startActivity(intent);
          }
        });
        holder.protectLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (!isReportUnlocked()) {
              return;
            }
            if (LicenseFacade.isLicenseValid(context)) {
              ReportHelper.launchUpgradeScreen(context);
            } else if (!PermissionUtil.hasRequiredPermissions()) {
              showReportDialog(0, 2);
            } else if (!PermissionHelper.isWtpEnabled()) {
              showOtherDialog(4);
            } else if (PermissionHelper.containsAllItems(whitelist, emailItems)) {
              showListDialog(buildItems(emailItems), 2);
            }
          }
        });
        break;
      case 3:
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (!isReportUnlocked()) {
              return;
            }
            Intent intent = new Intent();
            intent.putExtra("time_frame_type", timeFrameType);
            intent.putExtra("report_wtp_page_type", 3);
            intent.setClass(context, ReportDetailWtpActivity.class);
            context.startActivity(intent);
          }
        });
        holder.protectLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (!isReportUnlocked()) {
              return;
            }
            if (LicenseFacade.isLicenseValid(context)) {
              ReportHelper.launchUpgradeScreen(context);
            } else if (!PermissionUtil.hasRequiredPermissions()) {
              showReportDialog(0, 3);
            } else if (!PermissionHelper.isWtpEnabled()) {
              showOtherDialog(5);
            } else if (PermissionHelper.containsAllItems(whitelist, socialItems)) {
              showListDialog(buildItems(socialItems), 3);
            }
          }
        });
        break;
      case 4:
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (!isReportUnlocked()) {
              return;
            }
            Intent intent = new Intent();
            intent.putExtra("time_frame_type", timeFrameType);
            intent.setClass(context, ReportDetailPGMActivity.class);
            context.startActivity(intent);
          }
        });
        holder.protectLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (!isReportUnlocked()) {
              return;
            }
            // Banking has no list step: without a valid license it always opens the permission
            // dialog with popup type 2.
            if (LicenseFacade.isLicenseValid(context)) {
              ReportHelper.launchUpgradeScreen(context);
            } else {
              showReportDialog(2, 4);
            }
          }
        });
        break;
      case 5:
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (!isReportUnlocked()) {
              return;
            }
            Intent intent = new Intent();
            intent.putExtra("time_frame_type", timeFrameType);
            intent.setClass(context, ReportDetailWifiActivity.class);
            context.startActivity(intent);
          }
        });
        holder.protectLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (!isReportUnlocked()) {
              return;
            }
            if (LicenseFacade.isLicenseValid(context)) {
              ReportHelper.launchUpgradeScreen(context);
            } else if (!PermissionHelper.hasLocationPermission(context)) {
              showReportDialog(1, 5);
            } else {
              showOtherDialog(7);
            }
          }
        });
        break;
      case 6:
        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (!isReportUnlocked()) {
              return;
            }
            Intent intent = new Intent();
            intent.putExtra("time_frame_type", timeFrameType);
            intent.putExtra("report_wtp_page_type", 6);
            intent.setClass(context, ReportDetailWtpActivity.class);
            context.startActivity(intent);
          }
        });
        holder.protectLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (!isReportUnlocked()) {
              return;
            }
            if (LicenseFacade.isLicenseValid(context)) {
              ReportHelper.launchUpgradeScreen(context);
            } else if (!PermissionUtil.hasRequiredPermissions()) {
              showReportDialog(0, 6);
            } else if (!PermissionHelper.isWtpEnabled()) {
              showOtherDialog(6);
            } else if (PermissionHelper.containsAllItems(whitelist, otherItems)) {
              showListDialog(buildItems(otherItems), 6);
            }
          }
        });
        break;
    }
  }

  /**
   * The first argument picks the popup (0 permissions, 1 Wi-Fi checker, 2 banking) and the second
   * records the category that showPendingDialog later resumes. While the dialog is showing, a new
   * call is ignored and dialogType is left as it is.
   */
  private void showReportDialog(int type, int dialogType) {
    if (appDialog != null && appDialog.isShowing()) {
      return;
    }

    this.dialogType = dialogType;
    if (appDialog == null) {
      appDialog = new ReportDialog(context, null, type);
      appDialog.setListener(new ReportDialog.ReportDialogListener() {
        @Override
        public void onConfirm(HashSet<String> selected) {
          // Set before the action starts another screen, so that when the host calls
          // showPendingDialog afterwards, the flow goes on for the stored dialogType.
          pendingDialog = true;
          int popupType = appDialog.getPopupType();
          switch (popupType) {
            case 0:
              WtpSettings.getInstance().setWrsStatus(true);
              openAllowPermissions();
              break;
            case 1:
              PermissionHelper.enableWifiChecker(context);
              break;
            case 2:
              PermissionHelper.launchPayGuardPermissions(context);
              break;
          }
        }

        @Override
        public void onCancel() {

        }
      });
    } else {
      appDialog.setPopupType(type);
    }
    appDialog.showDialog();
  }

  /**
   * Records each card's enabled state in cardEnabled by card type. Type 0 is skipped because there
   * is no slot for it.
   */
  private void loadCardEnabledFlags() {
    if (cards == null || cards.isEmpty()) {
      return;
    }

    for (int i = 0; i < cards.size(); i++) {
      SortKey card = cards.get(i);
      if (card.getCardType() != 0) {
        cardEnabled[card.getCardType() - 1] = card.isEnabled();
      }
    }
  }

  /**
   * Turns WTP on before the permission screen opens, and the "is_source" extra tells that screen
   * where the request came from.
   */
  private void openAllowPermissions() {
    WtpHelper.setWtpEnabled(context, true);
    Intent intent = new Intent(context, AllowPermissionsActivity.class);
    intent.putExtra("is_source", "from_content_shield");
    context.startActivity(intent);
  }

  /**
   * Cards ignore taps while ReportDataManager reports that data is still loading.
   */
  private boolean isReportUnlocked() {
    return !ReportDataManager.getInstance().isLoading();
  }

  @Override
  public int getItemCount() {
    // Zero before the first setData call, so the list draws nothing until data arrives.
    return cards == null ? 0 : cards.size();
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    // The cast holds because onCreateViewHolder only ever creates CardViewHolder instances.
    bindCard((CardViewHolder) holder, position);
  }

  @Override
  @NonNull
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return inflateCard(parent, viewType);
  }
}
