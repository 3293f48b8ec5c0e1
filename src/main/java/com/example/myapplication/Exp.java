/*
 * Fetches a remote JSON description of an update, builds a themed, non-cancelable dialog from it
 * in code, and keeps polling the same address so the dialog is rebuilt when the content changes.
 * show downloads on a background task and falls back to the copy last saved in shared preferences
 * when the request throws. It then builds the view tree on the main thread in onPostExecute. After
 * a dialog is shown, scheduleJsonRefresh polls every four seconds until the exit button dismisses it,
 * and either calls show again on a change or re-arms itself. The static fields hold the live dialog,
 * the polling handler and the object last displayed, and both paths share them.
 */
package com.example.myapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Exp {

    /**
     * Only one dialog is tracked; show dismisses any previous one still showing before this
     * reference is replaced.
     */
    private static AlertDialog currentDialog = null;
    /**
     * Handler for the single polling chain; its pending callbacks are cleared before it is
     * replaced on each schedule.
     */
    private static Handler refreshHandler = null;
    /**
     * Object behind the dialog on screen, set just before the dialog is shown and compared against
     * each polled response.
     */
    private static JSONObject lastShownJson = null;

    /**
     * Preference file and key under which the raw response text is cached for offline use.
     */
    private static final String PREF_NAME = "update_cache";
    private static final String KEY_JSON = "cached_update_json";
    private static final String JSON_URL = System.getProperty("update.url", "https://updates.example/224011.json");

    /**
     * Converts density-independent pixels to whole pixels for the current screen; the cast
     * truncates, so 20dp at density 1.5 gives 30 and 7dp gives 10 rather than 10.5.
     */
    private static int dp(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    private static boolean isDarkMode(Context context) {
        // Masking keeps only the night bits, so only an explicit night-yes configuration counts as
        // dark; undefined or night-no both get the light palette.
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void show(Context context) {
        new AsyncTask<Void, Void, JSONObject>() {
            // Set on the worker thread only when the cached copy is used, then read while building
            // the subtitle to append the offline tag.
            boolean fromCache = false;

            @Override
            protected JSONObject doInBackground(Void... voids) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(JSON_URL).openConnection();
                    // Short timeouts of 1800 ms for both connect and read make an unreachable
                    // server fall through to the cache quickly.
                    conn.setConnectTimeout(1800);
                    conn.setReadTimeout(1800);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        while ((line = r.readLine()) != null) sb.append(line);
                    } finally { conn.disconnect(); }
                    String result = sb.toString();

                    // A body that is not a JSON object returns null here without trying the cache,
                    // because only thrown exceptions reach the catch, so no dialog appears.
                    if (!result.trim().startsWith("{")) return null;
                    JSONObject json = new JSONObject(result);

                    // حفظ آخر نسخة مثالية
                    context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                            .edit().putString(KEY_JSON, result).apply();

                    // Saving only after parsing succeeds means text that failed to parse never
                    // replaces the cached copy.
                    return json;

                } catch (Exception e) {
                    // فشل الاتصال → استخدام آخر نسخة محفوظة
                    try {
                        String cached = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                                .getString(KEY_JSON, null);
                        if (cached != null) {
                            fromCache = true;
                            return new JSONObject(cached);
                        }
                    } catch (Exception ignored) {}
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                // A missing show_dialog key defaults to true, so the server must send false to
                // suppress the dialog; a null result also ends here, and nothing reschedules
                // polling in either case.
                if (json == null || !json.optBoolean("show_dialog", true)) return;
                // The dialog needs an Activity window, so an application context or a finishing
                // activity shows nothing.
                if (!(context instanceof Activity) || ((Activity) context).isFinishing()) return;

                if (currentDialog != null && currentDialog.isShowing()) currentDialog.dismiss();

                try {
                    // getString throws if any of these six keys is missing; the outer catch then
                    // swallows it, so no dialog is shown and no refresh is scheduled, though any
                    // earlier dialog has already been dismissed.
                    String title = json.getString("title");
                    String subtitle = json.getString("subtitle");
                    String changelog = json.getString("whatsnew");
                    String btnUpdate = json.getString("btn_update");
                    String btnExit = json.getString("btn_exit");
                    String updateLink = json.getString("link");

                    boolean isDark = isDarkMode(context);
                    int textColor = isDark ? Color.WHITE : Color.BLACK;
                    int subTextColor = isDark ? Color.LTGRAY : Color.RED;
                    int bgColor = isDark ? Color.parseColor("#222222") : Color.WHITE;
                    int changeBgColor = Color.parseColor(isDark ? "#333333" : "#F9F9F9");
                    int changeTextColor = isDark ? Color.parseColor("#DDDDDD") : Color.parseColor("#444444");

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    LinearLayout root = new LinearLayout(context);
                    root.setOrientation(LinearLayout.VERTICAL);
                    // The transparent padded root, together with the cleared window background,
                    // leaves only the rounded card visible.
                    root.setPadding(dp(context,20),dp(context,20),dp(context,20),dp(context,20));
                    root.setBackgroundColor(Color.TRANSPARENT);

                    GradientDrawable cardBg = new GradientDrawable();
                    cardBg.setColor(bgColor);
                    cardBg.setCornerRadius(dp(context,20));

                    LinearLayout card = new LinearLayout(context);
                    card.setOrientation(LinearLayout.VERTICAL);
                    card.setBackground(cardBg);
                    card.setPadding(dp(context,20),dp(context,20),dp(context,20),dp(context,20));

                    // أيقونة صغيرة في أعلى الكارد
                    ImageView logo = new ImageView(context);
                    LinearLayout.LayoutParams lpLogo = new LinearLayout.LayoutParams(dp(context,60), dp(context,60));
                    lpLogo.gravity = Gravity.CENTER_HORIZONTAL;
                    logo.setLayoutParams(lpLogo);
                    // Decoding failures are ignored; the logo then stays empty but still reserves
                    // its 60dp square.
                    try (InputStream in = context.getAssets().open("volcano.ttf")) { logo.setImageBitmap(BitmapFactory.decodeStream(in)); } catch (Exception ignored) {}

                    // العنوان
                    TextView tvTitle = new TextView(context);
                    tvTitle.setText(title);
                    tvTitle.setTextColor(textColor);
                    tvTitle.setTextSize(18);
                    tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
                    tvTitle.setGravity(Gravity.CENTER); // <-- خليها في النص
                    tvTitle.setPadding(0, dp(context,6), 0, dp(context,4));

                    // صندوق المارو للـ subtitle
                    FrameLayout marqueeContainer = new FrameLayout(context);
                    LinearLayout.LayoutParams lpMarquee = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    marqueeContainer.setLayoutParams(lpMarquee);
                    marqueeContainer.setPadding(0, dp(context,4), 0, dp(context,8));
                    // Clipping hides the subtitle while it slides past the container edges.
                    marqueeContainer.setClipChildren(true);

                    // النص المتحرك
                    TextView tvSub = new TextView(context);
                    tvSub.setText(subtitle + (fromCache ? " [Offline] 🚫" : ""));
                    tvSub.setTextColor(subTextColor);
                    tvSub.setTextSize(14);
                    tvSub.setTypeface(Typeface.DEFAULT_BOLD);
                    tvSub.setShadowLayer(2,2,2,Color.DKGRAY);
                    tvSub.setSingleLine(true);
                    tvSub.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                    // Moves the subtitle from one container width to the right to one width to the
                    // left; over 6000 ms with a linear interpolator, a 300px container gives 600px
                    // of travel, a steady 100px per second, repeated forever.
                    TranslateAnimation anim = new TranslateAnimation(
                            Animation.RELATIVE_TO_PARENT, 1f,
                            Animation.RELATIVE_TO_PARENT, -1f,
                            0, 0,
                            0, 0
                    );
                    anim.setDuration(6000);
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setInterpolator(new LinearInterpolator());
                    tvSub.startAnimation(anim);

                    marqueeContainer.addView(tvSub);

                    // قسم What's New
                    TextView tvLabel = new TextView(context);
                    // This label is fixed in code, unlike the other texts, which come from the
                    // JSON.
                    tvLabel.setText("更新内容:");
                    tvLabel.setTextColor(textColor);
                    tvLabel.setTypeface(Typeface.DEFAULT_BOLD);
                    tvLabel.setPadding(0, dp(context,5), 0, dp(context,3));

                    TextView tvChange = new TextView(context);
                    // The server text may carry a backslash followed by n; each such pair becomes
                    // a real line break, so a\nb shows on two lines.
                    tvChange.setText(changelog.replace("\\n","\n"));
                    tvChange.setTextColor(changeTextColor);
                    tvChange.setTextSize(13);
                    tvChange.setTypeface(Typeface.SANS_SERIF);
                    tvChange.setLineSpacing(6,1.2f);
                    tvChange.setPadding(dp(context,10), dp(context,8), dp(context,10), dp(context,8));
                    GradientDrawable changeBg = new GradientDrawable();
                    changeBg.setColor(changeBgColor);
                    changeBg.setCornerRadius(dp(context,12));
                    // The stroke width is given in raw pixels, not converted through dp.
                    changeBg.setStroke(1, isDark ? Color.DKGRAY : Color.parseColor("#DDDDDD"));
                    tvChange.setBackground(changeBg);
                    LinearLayout.LayoutParams lpChange = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lpChange.setMargins(0, dp(context,6), 0, 0);
                    tvChange.setLayoutParams(lpChange);

                    // أزرار
                    LinearLayout btnLayout = new LinearLayout(context);
                    btnLayout.setOrientation(LinearLayout.HORIZONTAL);
                    btnLayout.setGravity(Gravity.CENTER);
                    btnLayout.setPadding(0, dp(context,12), 0, 0);
                    // One drawable instance backs both buttons, so both share its color and
                    // radius.
                    GradientDrawable btnBg = new GradientDrawable();
                    btnBg.setColor(Color.parseColor("#007BFF"));
                    btnBg.setCornerRadius(dp(context,100));

                    Button updateButton = new Button(context);
                    updateButton.setText(btnUpdate);
                    updateButton.setTextColor(Color.WHITE);
                    updateButton.setBackground(btnBg);
                    updateButton.setAllCaps(false);
                    updateButton.setPadding(dp(context,20), dp(context,10), dp(context,20), dp(context,10));

                    Button exitButton = new Button(context);
                    exitButton.setText(btnExit);
                    exitButton.setTextColor(Color.WHITE);
                    exitButton.setBackground(btnBg);
                    exitButton.setAllCaps(false);
                    exitButton.setPadding(dp(context,20), dp(context,10), dp(context,20), dp(context,10));

                    // Zero width with weight 1 splits the row equally between the two buttons,
                    // which share this params instance.
                    LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                    lpBtn.setMargins(dp(context,8),0,dp(context,8),0);
                    updateButton.setLayoutParams(lpBtn);
                    exitButton.setLayoutParams(lpBtn);

                    btnLayout.addView(updateButton);
                    btnLayout.addView(exitButton);

                    card.addView(logo);
                    card.addView(tvTitle);
                    card.addView(marqueeContainer);
                    card.addView(tvLabel);
                    card.addView(tvChange);
                    card.addView(btnLayout);

                    root.addView(card);
                    builder.setView(root);

                    AlertDialog dialog = builder.create();
                    // With cancel disabled, back presses and outside taps do nothing; the update
                    // button leaves the dialog open, so only the exit button dismisses it.
                    dialog.setCancelable(false);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // Recorded before showing so the polling comparison and the next show call see
                    // this dialog and its data.
                    currentDialog = dialog;
                    lastShownJson = json;

                    updateButton.setOnClickListener(v -> {
                        // A link that no activity can handle throws here and is reported with a
                        // short toast instead.
                        try { context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateLink))); }
                        catch (Exception ex) { Toast.makeText(context,"Unable to open link",Toast.LENGTH_SHORT).show(); }
                    });

                    exitButton.setOnClickListener(v -> {
                        // Exit stops polling, then shrinks the whole window to 85 percent around its
                        // centre while fading it out over 400 ms.
                        dialog.dismiss();
                        refreshHandler.removeCallbacksAndMessages(null);
                        Activity activity = (Activity) context;
                        View decorView = activity.getWindow().getDecorView();
                        AnimationSet exitAnim = new AnimationSet(true);
                        ScaleAnimation scale = new ScaleAnimation(1f, 0.85f, 1f, 0.85f,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scale.setDuration(400);
                        scale.setInterpolator(new DecelerateInterpolator());
                        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
                        fade.setDuration(400);
                        exitAnim.addAnimation(scale);
                        exitAnim.addAnimation(fade);
                        decorView.startAnimation(exitAnim);
                        // The 450 ms delay lets the 400 ms animation finish before the task moves
                        // to the background and finishAffinity finishes this activity and those
                        // below it with the same affinity.
                        new Handler().postDelayed(() -> {
                            activity.moveTaskToBack(true);
                            activity.finishAffinity();
                        }, 450);
                    });

                    dialog.show();
                    // Polling starts only once a dialog has actually been shown.
                    scheduleJsonRefresh(context);

                } catch (Exception ignored) {}
            }
        }.execute();
    }

    private static void scheduleJsonRefresh(Context context) {
        // Clearing pending callbacks keeps a single polling chain even when show runs repeatedly.
        if (refreshHandler != null) refreshHandler.removeCallbacksAndMessages(null);
        refreshHandler = new Handler();
        refreshHandler.postDelayed(() -> {
            new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Void... voids) {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(JSON_URL).openConnection();
                        // Unlike show, the refresh has no cache fallback; any network or parse
                        // failure yields null.
                        conn.setConnectTimeout(1500);
                        conn.setReadTimeout(1500);
                        StringBuilder sb = new StringBuilder();
                        String line;
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                            while ((line = reader.readLine()) != null) sb.append(line);
                        } finally { conn.disconnect(); }
                        return new JSONObject(sb.toString());
                    } catch (Exception e) { return null; }
                }

                @Override
                protected void onPostExecute(JSONObject newJson) {
                    // A fetch still running when exit dismissed the dialog ends the chain here.
                    if (!currentDialog.isShowing()) return;
                    // Any difference in the serialized object counts as a change, and with nothing
                    // shown yet any fetched object does too; show then fetches again and, if that
                    // succeeds, rebuilds the dialog and restarts polling.
                    if (newJson != null && !newJson.toString().equals(lastShownJson != null ? lastShownJson.toString() : "")) {
                        show(context); // إعادة عرض الديالوج
                    } else {
                        // An unchanged or failed fetch simply waits another four seconds.
                        scheduleJsonRefresh(context); // إعادة الجدولة لو لم يكن هناك تغيير
                    }
                }
            }.execute();
        }, 4000); // كل 4 ثواني
    }
}
