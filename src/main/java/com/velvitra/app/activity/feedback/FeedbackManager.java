/*
 * Keeps a count of saved results and a one-time flag in preferences. onResultSaved raises the
 * count, and handleBackKey checks both before showing a yes/no dialog. Choosing yes opens the
 * app's own page through PackageUtils.
 */
package com.velvitra.app.activity.feedback;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.sweet.snowcamera.b612camera.beautyselfie.R;
import com.velvitra.utils.PackageUtils;
import com.velvitra.utils.Prefs;

/**
 * Counts saved results; once enough are saved, the first back key asks once for feedback.
 */
public class FeedbackManager {
    private static final int SAVES_BEFORE_ASKING = 3;
    private static final String KEY_SAVES = "pref_feedback_saves";
    private static final String KEY_ASKED = "pref_feedback_asked";
    private static final FeedbackManager INSTANCE = new FeedbackManager();

    public static FeedbackManager getInstance() {
        return INSTANCE;
    }

    public void onResultSaved() {
        Prefs.putInt(KEY_SAVES, Prefs.getInt(KEY_SAVES, 0) + 1);
    }

    public boolean handleBackKey(final Activity activity) {
        // Returns false when the user was already asked or fewer than three saves exist. For
        // example, with 2 saves it returns false; after the third save, the next press shows the
        // dialog.
        if (Prefs.getBoolean(KEY_ASKED, false) || Prefs.getInt(KEY_SAVES, 0) < SAVES_BEFORE_ASKING) {
            return false;
        }
        // The flag is stored before the dialog shows, so the dialog is never offered again, even
        // if the user dismisses it or picks no.
        Prefs.putBoolean(KEY_ASKED, true);
        new AlertDialog.Builder(activity)
            .setMessage(R.string.feedback_msg)
            .setPositiveButton(R.string.dialog_btn_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PackageUtils.openInGooglePlay(activity.getPackageName(), PackageUtils.defaultReferrer());
                }
            })
            .setNegativeButton(R.string.dialog_btn_no, null)
            .show();
        return true;
    }
}
