package raldano.freightpublisher.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import raldano.freightpublisher.android.R;

import java.lang.ref.WeakReference;

/**
 * Popup windows over a screen: a menu, a list or grid of choices, a date picker and a one-line
 * text input. One popup shows at a time: showing one dismisses the one before. A tap outside
 * dismisses a popup without calling back. An x below 0 centres the popup horizontally.
 */
public class MPopup {

    /** Called with the tapped menu item, its id and its index among the items. */
    public interface OnMenuItemClickListener {
        void onMenuItemClicked(View view, int id, int position);
    }

    /** Names the AdapterView inside the popup's layout and receives the tapped position. */
    @SuppressWarnings("rawtypes")
    public interface AdapterViewCallback {
        AdapterView getAdapterView();

        void onItemClicked(View v, int position);
    }

    /** Receives the confirmed date; month counts from 0 as in Calendar. */
    public interface DatePickerCallback {
        void onDatePicked(int year, int month, int day);
    }

    /** Receives the confirmed text, trimmed. */
    public interface EditTextPopupCallback {
        void onTextInputed(String s);
    }

    private static WeakReference<PopupWindow> sCurrent;

    /**
     * Shows layout as a menu at (x, y) in the parent's window. The menu items are the children of
     * layout (or of its single child group); a tap on one dismisses the menu and calls back.
     */
    public static void showMenuPopup(Context context, View parent, View layout, int width,
            int height, float x, float y, final OnMenuItemClickListener listener) {
        final PopupWindow popup = create(parent, layout, width, height);
        ViewGroup items = null;
        if (layout instanceof ViewGroup) {
            items = (ViewGroup) layout;
            while (items.getChildCount() == 1 && items.getChildAt(0) instanceof ViewGroup) {
                items = (ViewGroup) items.getChildAt(0);
            }
        }
        if (items == null) {
            setMenuItem(popup, layout, 0, listener);
        } else {
            for (int i = 0; i < items.getChildCount(); i++) {
                setMenuItem(popup, items.getChildAt(i), i, listener);
            }
        }
        layout.startAnimation(AnimationUtils.loadAnimation(parent.getContext(), R.anim.popup_in));
        showAt(popup, parent, x, y);
    }

    /**
     * Shows layout at (x, y) in the parent's window; a tap on an item of the callback's
     * AdapterView dismisses the popup and calls back with its position.
     */
    public static void showAdapterViewPopup(Context context, View parent, View layout, int width,
            int height, float x, float y, final AdapterViewCallback callback) {
        final PopupWindow popup = create(parent, layout, width, height);
        AdapterView<?> adapterView = callback.getAdapterView();
        adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                popup.dismiss();
                callback.onItemClicked(view, position);
            }
        });
        layout.startAnimation(AnimationUtils.loadAnimation(parent.getContext(), R.anim.popup_in));
        showAt(popup, parent, x, y);
    }

    /** Shows a date picker at the bottom of the parent's window with 取消 and 确定. */
    public static void showDatePickerPopup(Context context, View parent,
            final DatePickerCallback callback) {
        Context ui = parent.getContext();
        LinearLayout layout = new LinearLayout(ui);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        final DatePicker picker = new DatePicker(ui);
        layout.addView(picker, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button cancel = new Button(ui);
        cancel.setText("取消");
        Button ok = new Button(ui);
        ok.setText("确定");
        layout.addView(buttonRow(ui, cancel, ok));

        final PopupWindow popup = create(parent, layout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.clearFocus();
                popup.dismiss();
                callback.onDatePicked(picker.getYear(), picker.getMonth(),
                        picker.getDayOfMonth());
            }
        });
        show(popup, parent, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shows a text input in the middle of the parent's window: an icon and a title over an
     * input of inputType, with 取消 and 确定.
     *
     * @param width width in dp, at most the parent's width
     */
    public static void showEditTextPopup(Context context, View parent, float width, int iconRes,
            String title, int inputType, final EditTextPopupCallback callback) {
        Context ui = parent.getContext();
        float density = ui.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);

        LinearLayout layout = new LinearLayout(ui);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(pad, pad, pad, pad);

        LinearLayout head = new LinearLayout(ui);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        if (iconRes != 0) {
            ImageView icon = new ImageView(ui);
            icon.setImageResource(iconRes);
            int size = (int) (24 * density);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.rightMargin = pad / 2;
            head.addView(icon, lp);
        }
        TextView tvTitle = new TextView(ui);
        tvTitle.setText(title);
        tvTitle.setTextColor(Color.parseColor("#333333"));
        tvTitle.setTextSize(18);
        head.addView(tvTitle);
        layout.addView(head);

        final EditText et = new EditText(ui);
        et.setInputType(inputType);
        et.setSingleLine(true);
        layout.addView(et, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button cancel = new Button(ui);
        cancel.setText("取消");
        Button ok = new Button(ui);
        ok.setText("确定");
        layout.addView(buttonRow(ui, cancel, ok));

        int w = (int) (width * density);
        if (parent.getWidth() > 0 && w > parent.getWidth()) {
            w = parent.getWidth();
        }
        final PopupWindow popup = create(parent, layout, w, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = et.getText().toString().trim();
                popup.dismiss();
                callback.onTextInputed(s);
            }
        });
        show(popup, parent, Gravity.CENTER, 0, 0);
        et.requestFocus();
    }

    private static void setMenuItem(final PopupWindow popup, final View item, final int position,
            final OnMenuItemClickListener listener) {
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                listener.onMenuItemClicked(v, v.getId(), position);
            }
        });
    }

    private static LinearLayout buttonRow(Context ui, Button left, Button right) {
        LinearLayout row = new LinearLayout(ui);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        row.addView(left, lp);
        row.addView(right, new LinearLayout.LayoutParams(lp));
        return row;
    }

    private static PopupWindow create(View parent, View layout, int width, int height) {
        dismissCurrent();
        if (layout.getParent() instanceof ViewGroup) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        PopupWindow popup = new PopupWindow(layout, width, height, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        return popup;
    }

    private static void showAt(PopupWindow popup, View parent, float x, float y) {
        if (x < 0) {
            show(popup, parent, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) y);
        } else {
            show(popup, parent, Gravity.TOP | Gravity.LEFT, (int) x, (int) y);
        }
    }

    private static void show(PopupWindow popup, View parent, int gravity, int x, int y) {
        popup.showAtLocation(parent, gravity, x, y);
        sCurrent = new WeakReference<PopupWindow>(popup);
    }

    private static void dismissCurrent() {
        PopupWindow current = sCurrent == null ? null : sCurrent.get();
        if (current != null && current.isShowing()) {
            current.dismiss();
        }
        sCurrent = null;
    }
}
