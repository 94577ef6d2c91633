/*
 * Binds a list of FeatureItem objects to dashboard feature cards in a RecyclerView, and can
 * stagger a push-up entrance animation across the cards. onCreateViewHolder inflates a card and
 * caches its subviews in a FeatureViewHolder. onBindViewHolder resets the recycled holder and sets
 * icon and title from the item id. It then applies the description, expired colouring, scanning
 * spinner and highlight text from the item's status and flags. Each bind may also queue a
 * PendingAnimation for a card not yet animated. A queued card stays invisible until
 * scheduleAnimation runs for its entry, and getAnimations exposes that queue. Colours and the
 * highlight text are resolved once, in the constructor.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.antimalware.scan.ScanAgent;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FeatureCardAdapter extends RecyclerView.Adapter {

    /**
     * Used for resources and the language lookup while binding, and for loading the push-up
     * animation inside PendingAnimation.
     */
    private Context context;
    private int titleColor;
    private int expiredTitleColor;
    private int descColor;
    private int expiredDescColor;

    //holder of view
    static class FeatureViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        ImageView icon;
        TextView name;
        TextView desc;
        View scan_status_scanning;//animation
        TextView scan_status;
        TextView jaf;

        /**
         * Looks up each subview once per inflated card, so binding avoids repeated findViewById
         * calls; the casts assume the view types in feature_card_item.
         */
        FeatureViewHolder(View view) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.ll_feature_card);
            icon = (ImageView) view.findViewById(R.id.iv_feature_icon);
            name = (TextView) view.findViewById(R.id.tv_feature_name);
            desc = (TextView) view.findViewById(R.id.tv_feature_desc);
            scan_status_scanning = view.findViewById(R.id.iv_feature_status_scanning);
            scan_status = (TextView) view.findViewById(R.id.tv_feature_status);
            jaf = (TextView) view.findViewById(R.id.tv_jaf);

            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pairs one card view with its start delay in milliseconds; animateItem creates and queues it,
     * and nothing runs until scheduleAnimation is called.
     */
    protected class PendingAnimation {

        private View view;
        private int delay;
        /**
         * Stored only to be handed to the FeatureAnimationListener.
         */
        private int position;
        private boolean animate;

        public PendingAnimation(View view, int position, int delay) {
            this.view = view;
            this.delay = delay;
            this.position = position;
        }

        private Runnable pendingStart;

        /**
         * The runnable reads the animate field when it runs, not when it is posted. A second call
         * before the first runnable fires therefore changes what both runnables pass on, and each
         * call posts its own runnable. postDelayed runs the runnable on the view's UI thread after
         * delay ms.
         */
        public void scheduleAnimation(boolean animated) {
            animate = animated;

            pendingStart = new Runnable() {
                public void run() {
                    // animateItem hid the card when it was queued; it becomes visible only as its
                    // animation begins.
                    view.setVisibility(View.VISIBLE);
                    Animation up = AnimationUtils.loadAnimation(context, R.anim.feature_card_push_up);
                    up.setAnimationListener(new FeatureAnimationListener(view, position, animate));
                    view.startAnimation(up);
                }
            };

            view.postDelayed(pendingStart, delay);
        }
    }

    private class FeatureAnimationListener implements Animation.AnimationListener {
        private View view;
        private boolean animateOnEnd = false;
        private int position;

        public FeatureAnimationListener(View view, int position, boolean animateOnEnd) {
            this.view = view;
            this.animateOnEnd = animateOnEnd;
            this.position = position;
        }

        /**
         * When animateOnEnd is set, the end of this one card's animation clears the animation from
         * every queued card view, not only its own. Animations on other cards that are still
         * running are cancelled as well.
         */
        public void onAnimationEnd(Animation animation) {
            if (animateOnEnd) {
                if (animations != null && animations.size() > 0) {
                    for (PendingAnimation pendingAnimation : animations) {
                        pendingAnimation.view.clearAnimation();
                    }
                }
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Delay in ms given to the next queued card. It grows by 100 after each full row, so rows
     * enter one after another.
     */
    private int animationOffset = 0;
    private boolean animationEnabled = false;
    /**
     * Must be positive, because animateItem takes the card position modulo this value; zero makes
     * that modulo throw ArithmeticException.
     */
    private int itemsPerRow = 1;
    private List<PendingAnimation> animations = new ArrayList<PendingAnimation>();
    /**
     * Holds feature ids, not positions. Each id is therefore animated at most once for the
     * adapter's lifetime, even when its holder is rebound or moves.
     */
    private List<Integer> animatedPositions = new ArrayList<Integer>();

    private String jafText;

    /**
     * Held by reference, not copied. getItemCount and binding read it directly, so it must not be
     * null.
     */
    private List<FeatureItem> items;

    public FeatureCardAdapter(Context context, List<FeatureItem> items, boolean animationEnabled) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.animationEnabled = animationEnabled;
        this.items = items;

        titleColor = context.getResources().getColor(R.color.dashboard_txt_feature_name);
        expiredTitleColor = context.getResources().getColor(R.color.dashboard_txt_feature_name_expired);
        descColor = context.getResources().getColor(R.color.dashboard_txt_feature_desc);
        expiredDescColor = context.getResources().getColor(R.color.dashboard_txt_feature_desc_expired);

        // Devices with telephony get the jaf_enabled string and others get the ps_enabled string;
        // the choice is fixed for the adapter's lifetime.
        boolean isPhone = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        jafText = isPhone ? context.getResources().getString(R.string.main_systemtuner_jaf_enabled)
                : context.getResources().getString(R.string.main_systemtuner_ps_enabled);
    }

    /**
     * Queues a card only when animation is on, the id is non-negative and the id has not been seen
     * before. Example with itemsPerRow 2: positions 0 and 1 get delay 0, offset becomes 100 after
     * position 1, and positions 2 and 3 get 100.
     */
    private void animateItem(final View v, final int id, int position) {
        if (animationEnabled && id >= 0 && !animatedPositions.contains(id)) {
            animatedPositions.add(id);
            v.setVisibility(View.INVISIBLE);
            PendingAnimation pendingAnimation = new PendingAnimation(v, position, animationOffset);
            animations.add(pendingAnimation);
            if ((position + 1) % itemsPerRow == 0) {
                animationOffset += 100;
            }
        }
    }

    // -11 is the expired status
    private boolean isExpiredStatus(int status) {
        if (status == -11) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    //inflates the feature card layout
    private final LayoutInflater inflater;

    /**
     * attachToRoot is false: parent only supplies layout params, and RecyclerView attaches the
     * view itself.
     */
    public FeatureViewHolder createFeatureViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.feature_card_item, parent, false);
        return new FeatureViewHolder(view);
    }

    /**
     * Runs on every bind, including recycled holders. Colours and the visibility of the highlight
     * and progress views are reset here before item-specific values are applied.
     */
    public void bindFeatureViewHolder(FeatureViewHolder holder, int position) {
        FeatureItem item = items.get(position);

        // Check if the element is already animated
        animateItem(holder.itemView, item.getId(), position);

        // Reset values on previous views
        holder.name.setTextColor(titleColor);

        // This is a substring test on the lowercased language. Any language value containing ru
        // resets the description and highlight views to the default typeface.
        String lang = ViewUtil.getLanguage(context);
        if (lang.toLowerCase(Locale.ENGLISH).contains("ru")) {
            holder.desc.setTypeface(null);
            holder.jaf.setTypeface(null);
        }
        holder.desc.setTextColor(descColor);
        holder.jaf.setText(jafText);
        holder.jaf.setVisibility(View.GONE);
        holder.scan_status.setVisibility(View.GONE);

        holder.container.setOnClickListener(item.getClickListener());

        // Set only by the scanner case below; it makes a running agent show the spinner even when
        // the item's status is not -20.
        boolean scanning = false;
        //content
        switch (item.getId()) {
            //premium security scanner
            case FeatureItem.FEATURE_ID_SCANNER:
                holder.icon.setImageResource(R.drawable.icon_feature_security_scan_grey);
                holder.name.setText(R.string.premium_security_scanner);
                ScanAgent agent = ScanAgent.getInstance();
                if (agent != null && agent.isRunning()) {
                    // A local flag is set here so that the scanning check further down sees the
                    // running scan without changing the shared item.
                    scanning = true;
                    // The percent text appears only for the agent's own scan. When another scan is
                    // enabled, only the spinner below shows that something is running.
                    if (!agent.isOtherScanEnabled()) {
                        //scan status
                        holder.scan_status.setVisibility(View.VISIBLE);
                        Logger.debug("FeatureCardAdapter", "refreshScannerCards getView, process: " + agent.getProgress());
                        holder.scan_status.setText(agent.getProgress() + "%");
                    } else {
                        holder.scan_status.setVisibility(View.GONE);
                    }
                } else {
                    holder.scan_status.setVisibility(View.GONE);
                }
                break;

            case FeatureItem.FEATURE_ID_APP_MANAGER:
                holder.icon.setImageResource(R.drawable.ico_feature_app_manager);
                holder.name.setText(R.string.app_manager);
                break;

            case FeatureItem.FEATURE_ID_LDP:
                holder.icon.setImageResource(R.drawable.ico_feature_threat_ldp);
                holder.name.setText(R.string.antitheft_title);
                break;
            case FeatureItem.FEATURE_ID_CONTENT_SHIELD:
                holder.icon.setImageResource(R.drawable.ico_feature_surf_parental_control);
                holder.name.setText(R.string.content_shield);
                break;
            case FeatureItem.FEATURE_ID_WIFI_CHECKER:
                holder.icon.setImageResource(R.drawable.icon_feature_wifi_checker_control);
                holder.name.setText(R.string.wifi_checker);

                break;

            case FeatureItem.FEATURE_ID_SYSTEM_TUNER:
                holder.icon.setImageResource(R.drawable.ico_feature_sys_tuner);
                holder.name.setText(R.string.optimizer_title);
                break;

            case FeatureItem.FEATURE_ID_FB_SCANNER:
                holder.icon.setImageResource(R.drawable.ico_feature_social_privacy);
                holder.name.setText(R.string.feature_fpsa);
                break;

            case FeatureItem.FEATURE_ID_PAYGUARD:
                holder.icon.setImageResource(R.drawable.icon_payguard);
                holder.name.setText(R.string.mainui_payguard_feature);
                break;

            case FeatureItem.FEATURE_ID_PARENTAL_CONTROL:
                holder.icon.setImageResource(R.drawable.ico_feature_parental_control);
                holder.name.setText(R.string.parental_controls);
                break;

        }
        // Null text is set as-is rather than passed to Html.fromHtml; non-null text is rendered
        // from HTML markup.
        if (item.getText() == null) {
            holder.desc.setText(item.getText());
        } else {
            holder.desc.setText(Html.fromHtml(item.getText()));
        }
        // Expiry changes only the description colour; the title keeps titleColor.
        boolean isExpired = isExpiredStatus(item.getStatus());
        if (isExpired) {
            holder.desc.setTextColor(expiredDescColor);
        }
        // -20 is the scanning status
        if ((item.getStatus() == -20 || scanning) && !isExpired) {
            holder.icon.setVisibility(View.INVISIBLE);
            ViewUtil.setVisibility(holder.scan_status_scanning, View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.scan_status_scanning.setVisibility(View.GONE);
        }
        // The highlight text was hidden above, so only highlighted items show it.
        if (item.isHighlighted()) {
            holder.jaf.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates FeatureViewHolder instances.
        bindFeatureViewHolder((FeatureViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFeatureViewHolder(parent, viewType);
    }


    /**
     * Returns the live queue, not a copy, so a caller can run scheduleAnimation on each entry.
     */
    public List<PendingAnimation> getAnimations() {
        return animations;
    }

    /**
     * Affects only the delay steps of cards queued after the call.
     */
    public void setItemsPerRow(int number) {
        itemsPerRow = number;
    }


    /**
     * Disabling stops further queueing, but entries already queued stay in the list.
     */
    public void setAnimationEnabled(boolean enabled) {
        animationEnabled = enabled;
    }


}
