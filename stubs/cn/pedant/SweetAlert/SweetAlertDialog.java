// Stand-in for SweetAlertDialog (cn.pedant.SweetAlert): the served one has no setTiming, which this app calls; only the members this app calls.
package cn.pedant.SweetAlert;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An alert with a mark for its type, a title, a content line and a confirm button that
 * dismisses it. With setTiming it also dismisses itself that long after it is shown.
 */
public class SweetAlertDialog extends Dialog {
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;

    private final TextView title;
    private final TextView content;
    private final TextView confirm;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long timing;

    private final Runnable autoDismiss = new Runnable() {
        @Override
        public void run() {
            Activity owner = getOwnerActivity();
            if (isShowing() && (owner == null || !owner.isFinishing())) dismiss();
        }
    };

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = dp(20);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackground(rounded(Color.WHITE, dp(8)));

        {
            // Every type but SUCCESS_TYPE gets the warning mark here, while the library draws its
            // own mark for each type, such as a cross for an error.
            TextView mark = text(alertType == SUCCESS_TYPE ? "\u2713" : "!", Color.WHITE, 30);
            mark.setTypeface(Typeface.DEFAULT_BOLD);
            mark.setBackground(oval(alertType == SUCCESS_TYPE ? 0xFFA5DC86 : 0xFFF8BB86));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(56), dp(56));
            lp.bottomMargin = dp(12);
            root.addView(mark, lp);
        }
        title = text("", 0xFF575757, 19);
        root.addView(title);
        content = text("", 0xFF797979, 14);
        content.setVisibility(View.GONE);
        LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLp.topMargin = dp(8);
        root.addView(content, contentLp);
        confirm = text("确定", Color.WHITE, 16);
        confirm.setPadding(dp(24), dp(8), dp(24), dp(8));
        confirm.setBackground(rounded(0xFF4589E6, dp(4)));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dismisses at once, while the library's confirm button dismisses with an
                // animation when no confirm listener is set.
                dismiss();
            }
        });
        LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        confirmLp.topMargin = dp(16);
        root.addView(confirm, confirmLp);

        setContentView(root, new ViewGroup.LayoutParams(dp(280), ViewGroup.LayoutParams.WRAP_CONTENT));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public SweetAlertDialog setTitleText(String text) {
        title.setText(text);
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        content.setText(text);
        content.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        confirm.setText(text);
        return this;
    }

    /** Dismisses the dialog this many milliseconds after it is shown (0: never). */
    public SweetAlertDialog setTiming(long ms) {
        timing = ms;
        return this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.removeCallbacks(autoDismiss);
        if (timing > 0) handler.postDelayed(autoDismiss, timing);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(autoDismiss);
        super.onStop();
    }

    private TextView text(String s, int color, int sp) {
        TextView view = new TextView(getContext());
        view.setText(s);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private static GradientDrawable rounded(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    private static GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
