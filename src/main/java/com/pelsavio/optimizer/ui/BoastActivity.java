/*
 * Runs a process-cleaning pass with a progress animation, then shows a result panel. The static
 * launch method stores the caller's handler and item list in static fields and starts the
 * activity. On the first eligible onResume, a ProcessKillThread is started with those items and
 * messageHandler. BoastHandler forwards every message to the caller's handler and then handles
 * progress codes: 401 shows the current item, 402 adds up freed bytes and cleaned count, and 500
 * stops the animation and shows the totals. onDestroy clears the statics, cancels the thread, may
 * show a shortcut tip once, and drops any queued messages.
 */
package com.pelsavio.optimizer.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

import java.util.List;

public class BoastActivity extends TrackedActivity {
    
    private BoastResultPanel resultView;
    
    private BoastAnimator progressView;
    
    /**
     * Static so that launch can hand them over before the activity instance exists; onDestroy sets
     * both to null.
     */
    private static Handler cleaningHandler;
    private static List<AppInfo> cleaningItems;

    private BoastHandler messageHandler;
    
    private ProcessKillThread cleaningTask = null;
    
    /**
     * Totals built from 402 messages, e.g. two messages carrying 1000 and 2500 give freedBytes
     * 3500 and cleanedCount 2; they are passed to the result panel on 500.
     */
    private long freedBytes = 0;
    private int cleanedCount = 0;
    
    private boolean pendingStart = false;

    public static void launch(Context ctx, Handler handler, List<AppInfo> cleaningQueue) {
        cleaningHandler = handler;
        cleaningItems = cleaningQueue;
        
        ctx.startActivity(new Intent(ctx, BoastActivity.class));
    }
    
    @SuppressLint("HandlerLeak")
    private class BoastHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The caller's handler runs synchronously first; an exception there is printed and
            // does not stop the local progress handling below.
            try {
                if (cleaningHandler != null)
                    cleaningHandler.dispatchMessage(msg);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            // Progress messages posted by the cleaning thread
            switch (msg.what) {
                case 401: {
                    progressView.tintCancel(View.VISIBLE);
                    
                    final AppInfo ai = (AppInfo) msg.obj;
                    Logger.info("BoastActivity", "cleaning " + ai);
                    progressView.setPkgText(ai.toString());
                } break;
                case 402: {
                    // msg.obj must be a Long holding the bytes released by one item; it is unboxed
                    // when added.
                    final Long rlsBytes = (Long) msg.obj;
                    freedBytes += rlsBytes;
                    cleanedCount++;
                } break;
                case 500: {
                    progressView.stopAnimations();
                    progressView.reset();
                    configureResultActionBar();
                    
                    resultView.startBoast(freedBytes, cleanedCount, true);
                } break;
            }
        }
    }
    
    /**
     * Hides the title and home controls while the animation plays; configureResultActionBar
     * restores up navigation and a title once cleaning ends.
     */
    private void configureHiddenActionBar() {
    	ActionBar ab = getSupportActionBar();
    	ab.setDisplayOptions(ab.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
    	ab.setDisplayShowHomeEnabled(false);
    	ab.setDisplayHomeAsUpEnabled(false);
    	ab.setTitle(null);
    }
    
    private void configureResultActionBar() {
    	ActionBar ab = getSupportActionBar();
    	ab.setDisplayHomeAsUpEnabled(true);
    	ab.setDisplayShowHomeEnabled(false);
    	ab.setTitle(R.string.optimization);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.optimizer_boast);
        
        configureHiddenActionBar();
        
        messageHandler = new BoastHandler();
        
        progressView = new BoastAnimator(this);
        resultView = new BoastResultPanel(this);
        
        // A recreation with saved state, such as after rotation, does not start a second pass
        // unless isPortaitOnly() returns true.
        pendingStart = isPortaitOnly() || savedInstanceState == null;
        
        progressView.tintCancel(View.INVISIBLE);
        progressView.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("BoastActivity", "click cancel");
                // cleaningTask is created in onResume. The cancel control stays invisible until
                // the first 401 message arrives.
                cleaningTask.cancel();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        progressView.stopAnimations();
        
        // Clearing the statics releases the caller's handler and list once this screen is gone.
        cleaningHandler = null;
        cleaningItems = null;
        
        if (cleaningTask != null)
            cleaningTask.cancel();
        
        // The preference is set before the tip is launched, so the tip opens automatically at most
        // once, and never when the panel reports a freeze click.
        if (!resultView.isFreezeClicked() && !AppPrefs.getSystemTunerShortcutTipAutoShown()) {
            AppPrefs.setSystemTunerShortcutTipAutoShown(true);
            
            ShortcutTipActivity.launch(BoastActivity.this);
        }
        
        if (messageHandler != null) {
            // Removes messages still queued from the worker thread so they are not handled after
            // the views are torn down.
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler = null;
        }
        
        resultView.release();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        if (pendingStart) {
            // Cleared before the thread starts, so later resumes do not start another cleaning
            // pass.
            pendingStart = false;
            
            cleaningTask = ProcessKillThread.createForContext(this, cleaningItems, messageHandler);
            cleaningTask.start();
            
            progressView.playBoast(100);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
}
