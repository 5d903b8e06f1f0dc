/*
 * Drives an input overlay that lives inside a root view supplied by the caller rather than in a
 * window of its own. The setters only store the title and button texts, and those are copied into
 * the views when setupView runs. setupView also binds the field, clears it, wires both buttons and
 * plays the scale-in animation. Each button calls its listener or, when none is set, hides the
 * panel with the scale-out animation, so a set listener takes over hiding. The visible flag
 * records the last show or hide request and guards hideIfShown.
 */
package com.landalia.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldedex.R;

public class InputPanel {
    EditText input;
    private OnConfirmListener confirmListener;
    private OnCancelListener cancelListener;
    /**
     * Set to true at the start of showPanel and to false at the start of hidePanel, before either
     * animation finishes.
     */
    boolean visible = false;
    Context context;
    String title;
    String button1Text;
    String button2Text;

    public InputPanel(Context c) {
        context = c;
    }

    public void setupView(final View root){
        // Returning true consumes every touch on the root, so taps do not reach views under the
        // overlay while it is shown.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        TextView titleText = (TextView) root.findViewById(R.id.title_text);
        TextView button1Text = (TextView) root.findViewById(R.id.button1_text);
        TextView button2Text = (TextView) root.findViewById(R.id.button2_text);
        input = (EditText) root.findViewById(R.id.input1);
        input.setText("");
        input.requestFocus();
        titleText.setText(title);
        button1Text.setText(this.button1Text);
        button2Text.setText(this.button2Text);
        button1Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a confirm listener is set, the panel is not hidden here.
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                } else
                hidePanel(root);
            }
        });
        button2Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cancelListener == null)
                hidePanel(root);
                else
                    cancelListener.onCancel();
            }
        });
        showPanel(root);
    }

    public void setConfirmListener(OnConfirmListener listener) {
        confirmListener = listener;
    }

    public void setCancelListener(OnCancelListener listener) {cancelListener = listener;}

    public void setTitle(String t) {
        title = t;
    }

    public void setButton1Text(String text) {
        button1Text = text;
    }

    public void setButton2Text(String text) {
        button2Text = text;
    }

    private void showPanel(View v) {
        visible = true;
        v.setVisibility(View.VISIBLE);
        final LinearLayout panel = (LinearLayout) v.findViewById(R.id.dialog_input);
        panel.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.scale_in);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The keyboard is toggled only after the scale-in ends, and the field has already
                // requested focus in setupView.
                InputMethodManager manager = (InputMethodManager) input.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        panel.startAnimation(anim);
    }


    private void hidePanel(final View v) {

        visible = false;
        final LinearLayout panel = (LinearLayout) v.findViewById(R.id.dialog_input);
        // The panel is made visible before scale-out starts so that the animation is drawn; both
        // the panel and the root go GONE only when the animation ends.
        panel.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.scale_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                panel.setVisibility(View.GONE);
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        panel.startAnimation(anim);
    }

    public void setHint(int id){
        // input is bound in setupView, so this method and getInput need setupView to have run
        // first.
        input.setHint(id);
    }

    public String getInput(){
        return input.getText().toString();
    }

    /**
     * v must be the same root that was passed to setupView, since the panel is looked up inside
     * it.
     */
    public void hideIfShown(View v){
        if(visible)
            hidePanel(v);
    }

    public boolean isShowing(){
        return visible;
    }

    public interface OnConfirmListener {
        void onConfirm();
    }

    public interface OnCancelListener{
        void onCancel();
    }
}
