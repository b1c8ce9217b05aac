/*
 * Builds the styled widgets and fixture containers for the lab and main screens, with dp sizes
 * converted through ReportBuilder. configureView ties a view to a fixture id by resource id and
 * tag and installs a FixtureAccessibilityDelegate, so traced touches and accessibility actions
 * carry that id. createFixtureList combines these helpers into a 60-item scroll fixture with a
 * scroll listener. The expand helpers share BooleanRef flags between callbacks and report each
 * state change as a fixture outcome. Several helpers take an int of flag bits that swaps a passed
 * value for a default.
 */
package app.export;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import dev.zalmetro.LabActivity;
import dev.zalmetro.MainActivity;
import dev.zalmetro.R;
import report.ReportBuilder;
import kotlin.Pair;

public final class FixtureViews {
    public static final FixtureViews INSTANCE = new FixtureViews();

    // Gives the view its id, fixture tag and label, and installs the tracing accessibility delegate.
    public static void configureView(FixtureViews fixtureViews, View view, String fixtureId, int resId, String label) {
        // Both hooks are null, so the delegate only logs: node info keeps its defaults and every
        // action falls through to the view.
        FixtureAccessibilityDelegate delegate = new FixtureAccessibilityDelegate(fixtureId, null, null);
        view.setId(resId);
        view.setTag(fixtureId);
        // An EditText takes the label as its hint below instead of a content description.
        if (!(view instanceof EditText)) {
            view.setContentDescription(label);
        }
        view.setAccessibilityDelegate(delegate);
        if (view instanceof EditText) {
            ((EditText) view).setHint(label);
        }
    }

    public static Paint createDefaultPaint(int color) {
        // Fill style, so the 4-pixel stroke width matters only if the style is later switched to
        // stroke.
        return createPaint(color, false, 4.0f);
    }

    public static TextView createSectionHeader(Activity activity, String text) {
        TextView header = createTextView(activity, text, 14.0f, -7639824, true);
        header.setPadding(0, ReportBuilder.dpToPx(activity, 20), 0, ReportBuilder.dpToPx(activity, 6));
        header.setAllCaps(true);
        return header;
    }

    public static Switch createSwitch(MainActivity mainActivity, String label, boolean checked, Function1 onChange) {
        Switch switchView = new Switch(mainActivity);
        switchView.setText(label);
        switchView.setTextColor(-1053702);
        switchView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        switchView.setChecked(checked);
        switchView.setMinHeight(ReportBuilder.dpToPx(mainActivity, 56));
        switchView.setOnCheckedChangeListener(new CheckedChangeListener(1, onChange));
        return switchView;
    }

    public static TextView createTextView(Context ctx, CharSequence text, float textSize, int color, boolean bold) {
        TextView textView = new TextView(ctx);
        textView.setText(text);
        // In sp, so text size follows the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setTextColor(color);
        if (bold) {
            // Bold, keeping the current typeface family.
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
        return textView;
    }

    // Flag bit 4 selects the default size, bit 8 the default colour.
    public static TextView createStyledText(Context context, CharSequence text, float size, int color, int flags) {
        return createTextView(context, text, (flags & 4) != 0 ? 16.0f : size, (flags & 8) != 0 ? -1053702 : color, false);
    }

    public static TextView createTitle(Activity activity, String text) {
        TextView title = createTextView(activity, text, 22.0f, -1053702, true);
        title.setPadding(0, ReportBuilder.dpToPx(activity, 8), 0, ReportBuilder.dpToPx(activity, 8));
        return title;
    }

    public static Button createButton(Context context, String text, boolean primary, Function1 onClick) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        button.setTextColor(-1053702);
        // primary picks a different fill and passes an extra colour; a non-primary button passes null there.
        button.setBackground(ReportBuilder.makeRoundedBackground(context, primary ? -11847028 : -14344394, 16, primary ? -7639824 : null));
        // View and TextView keep separate minimum heights, so both are set to the same 56 dp.
        button.setMinimumHeight(ReportBuilder.dpToPx(context, 56));
        button.setMinHeight(ReportBuilder.dpToPx(context, 56));
        button.setPadding(ReportBuilder.dpToPx(context, 16), 0, ReportBuilder.dpToPx(context, 16), 0);
        button.setOnClickListener(new ClickAction(1, onClick));
        return button;
    }

    public static void setRoundedBackground(LabActivity labActivity, TouchCanvasView touchCanvasView, int color) {
        // Rounded fill of the given colour with radius 16, plus the same extra colour value that a
        // primary button passes.
        touchCanvasView.setBackground(ReportBuilder.makeRoundedBackground(labActivity, color, 16, -11847028));
    }

    public static TextView createCenteredText(LabActivity labActivity, String text) {
        // Flags 16 set neither bit 4 nor bit 8, so the 14 sp size and this colour are both kept.
        TextView textView = createStyledText(labActivity, text, 14.0f, -4673329, 16);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    public static void installInsetsListener(ViewGroup viewGroup) {
        viewGroup.setOnApplyWindowInsetsListener(new InsetsPaddingListener(0));
    }

    // Builds a scrollable list of 60 items, vertical or horizontal, wrapped in a margin frame.
    public IterableAdapter createFixtureList(final LabActivity labActivity, boolean vertical) {
        int color;
        int width;
        int height;
        // The same id serves as the view tag, as the scroll listener's fixture name and, through
        // the delegate, as the accessibility fixture id.
        final String fixtureId = vertical ? "fix_list_v" : "fix_list_h";
        final LinearLayout linearLayout = new LinearLayout(labActivity);
        linearLayout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // Items are numbered 1 to 60 inclusive; even and odd items alternate between two fills.
        for (int i = 1; i < 61; i++) {
            if (i % 2 == 0) {
                color = -15067611;
            } else {
                color = -14344394;
            }
            // Flags 24 include bit 8, so the 0 colour is replaced by the default. Bit 4 is clear,
            // so the 20 sp size stays.
            TextView item = createStyledText(labActivity, "Item " + i, 20.0f, 0, 24);
            item.setGravity(Gravity.CENTER);
            item.setBackground(ReportBuilder.makeRoundedBackground(labActivity, color, 8));
            // Vertical items fill the width and are 72 dp tall. Horizontal ones are 160 dp wide
            // and fill the height, so each list grows along its scroll axis.
            if (vertical) {
                width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                width = ReportBuilder.dpToPx(labActivity, 160);
            }
            if (vertical) {
                height = ReportBuilder.dpToPx(labActivity, 72);
            } else {
                height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            layoutParams.setMargins(ReportBuilder.dpToPx(labActivity, 8), ReportBuilder.dpToPx(labActivity, 4), ReportBuilder.dpToPx(labActivity, 8), ReportBuilder.dpToPx(labActivity, 4));
            item.setLayoutParams(layoutParams);
            linearLayout.addView(item);
        }
        // The scroll start offset and main-thread handler are shared by the scroll listener; its last argument
        // is 0 for vertical and 1 for horizontal.
        final Ref.ObjectRef scrollStartOffset = new Ref.ObjectRef();
        final Handler handler = new Handler(Looper.getMainLooper());
        FrameLayout view;
        if (vertical) {
            view = new TracedScrollView(labActivity);
            // The list is the scroll view's single child, which is all a ScrollView allows.
            view.addView(linearLayout);
            view.setOnScrollChangeListener(new ScrollSyncListener(scrollStartOffset, linearLayout, view, handler, fixtureId, 0));
        } else {
            view = new TracedHorizontalScroll(labActivity);
            view.addView(linearLayout);
            view.setOnScrollChangeListener(new ScrollSyncListener(scrollStartOffset, linearLayout, view, handler, fixtureId, 1));
        }
        // Configured on the scroll view, not the inner list, so its tag is what the traced scroll
        // view attaches to captured touches.
        configureView(this, view, fixtureId, vertical ? R.id.fix_list_v : R.id.fix_list_h, vertical ? "Fixture vertical list" : "Fixture horizontal list");
        // Flags 20 forces center gravity and ignores the 0 passed. The height is match_parent when
        // vertical and 140 dp when horizontal.
        FrameLayout wrapper = wrapWithMargin(this, labActivity, view, vertical ? ViewGroup.LayoutParams.MATCH_PARENT : ReportBuilder.dpToPx(labActivity, 140), 0, 20);
        // Callers get both the framed wrapper, to add to a layout, and the scroll view inside it.
        return new IterableAdapter(wrapper, view);
    }

    // Flag bit 8 selects the default height (match_parent), bit 16 the default gravity (center).
    public static FrameLayout wrapWithMargin(FixtureViews fixtureViews, Context context, View view, int height, int gravity, int flags) {
        if ((flags & 8) != 0) {
            height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if ((flags & 16) != 0) {
            gravity = Gravity.CENTER;
        }
        FrameLayout frameLayout = new FrameLayout(context);
        // Full width with the chosen height and gravity. For example, flags 24 give a match_parent
        // height and center gravity whatever values were passed.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, gravity);
        // The same 16 dp margin on all four sides inside the frame.
        int margin = ReportBuilder.dpToPx(context, 16);
        layoutParams.setMargins(margin, margin, margin, margin);
        frameLayout.addView(view, layoutParams);
        return frameLayout;
    }

    // Flag bit 4 turns off the password mode, bit 8 the numeric mode.
    public static EditText createEditText(MainActivity mainActivity, String hint, boolean password, boolean numeric, int flags) {
        // For example, password true with flags 4 becomes false, so a numeric field then gets
        // number input.
        if ((flags & 4) != 0) {
            password = false;
        }
        if ((flags & 8) != 0) {
            numeric = false;
        }
        EditText editText = new EditText(mainActivity);
        editText.setHint(hint);
        editText.setHintTextColor(-4673329);
        editText.setTextColor(-1053702);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        editText.setBackground(ReportBuilder.makeRoundedBackground(mainActivity, -14344394, 12));
        editText.setPadding(ReportBuilder.dpToPx(mainActivity, 14), ReportBuilder.dpToPx(mainActivity, 12), ReportBuilder.dpToPx(mainActivity, 14), ReportBuilder.dpToPx(mainActivity, 12));
        editText.setMinHeight(ReportBuilder.dpToPx(mainActivity, 56));
        // Password wins over numeric.
        editText.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : numeric ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT);
        return editText;
    }

    public static Paint createPaint(int color, boolean stroke, float strokeWidth) {
        // Anti-aliased; the round caps and joins show only when the style is stroke.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(stroke ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    public static LinearLayout createVerticalLayout(Activity activity) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(ReportBuilder.makeRoundedBackground(activity, -15067611));
        card.setPadding(ReportBuilder.dpToPx(activity, 16), ReportBuilder.dpToPx(activity, 14), ReportBuilder.dpToPx(activity, 16), ReportBuilder.dpToPx(activity, 14));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 10 dp gap below each card when cards are stacked in a vertical layout.
        params.bottomMargin = ReportBuilder.dpToPx(activity, 10);
        card.setLayoutParams(params);
        return card;
    }

    /**
     * Lower-right region from 55% to 95% of the width and from 55% to 90% of the height; a 1000 by
     * 800 view gives (550, 440, 950, 720).
     */
    public static final RectF getBoundsRect(View view) {
        return new RectF(view.getWidth() * 0.55f, view.getHeight() * 0.55f, view.getWidth() * 0.95f,
                view.getHeight() * 0.9f);
    }

    public static final void onExpandDismissed(Ref.BooleanRef dismissed, LinearLayout section, TracedButton toggle, String via) {
        // Once set, setExpandedState ignores every later toggle.
        dismissed.element = true;
        // INVISIBLE, so the section keeps its space, unlike the GONE used when collapsing.
        section.setVisibility(View.INVISIBLE);
        // Logged as a successful fix_expand outcome, with via recording how the dismissal came
        // about.
        InputTraceRecorder.recordFixtureOutcome("fix_expand", ReportBuilder.displayIdOf(toggle), "dismissed", true, ReportBuilder.pairsToMap(new Pair("via", via)));
    }

    /**
     * Keeps the toggle label and body visibility in step with expanded.element; callers must set
     * the flag first.
     */
    public static final void updateSection(TracedButton toggle, Ref.BooleanRef expanded, TextView body) {
        toggle.setText(expanded.element ? "Section: expanded (tap to collapse)" : "Section: collapsed (tap to expand)");
        body.setVisibility(expanded.element ? View.VISIBLE : View.GONE);
    }

    public static final void setExpandedState(Ref.BooleanRef dismissed, Ref.BooleanRef expanded, TracedButton toggle, TextView body, boolean expand, String via) {
        // After dismissal, toggles change nothing and log no outcome.
        if (dismissed.element) {
            return;
        }
        // The flag is set before updateSection, which reads it.
        expanded.element = expand;
        updateSection(toggle, expanded, body);
        InputTraceRecorder.recordFixtureOutcome("fix_expand", ReportBuilder.displayIdOf(toggle), expand ? "expanded" : "collapsed", true, ReportBuilder.pairsToMap(new Pair("via", via)));
    }

    public static LinearLayout.LayoutParams createTopMarginParams(Activity activity, int marginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Full width and wrapped height, with only a top margin converted from dp.
        params.topMargin = ReportBuilder.dpToPx(activity, marginDp);
        return params;
    }

    // Average position of all pointers of the event.
    public static final Pair centroidOf(MotionEvent event) {
        // Sums each pointer's coordinates; a MotionEvent holds at least one pointer, so the
        // division below is by a non-zero count.
        int pointerCount = event.getPointerCount();
        float sumX = 0.0f;
        float sumY = 0.0f;
        for (int i = 0; i < pointerCount; i++) {
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        // For example, two pointers at (100, 200) and (300, 400) give (200, 300).
        Float x = sumX / event.getPointerCount();
        Float y = sumY / event.getPointerCount();
        return new Pair(x, y);
    }
}
