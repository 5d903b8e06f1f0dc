/*
 * Builds a dialog with a title, one text field and two text buttons, all bound in the constructor
 * so the setters and configure can be called before showDialog. The first button hands the dialog,
 * the tapped view and the trimmed text to OnInputListener.onConfirm and leaves closing to the
 * listener. The second button calls onCancel, hides the soft keyboard and dismisses. Length and
 * all-caps limits are applied as input filters on the same field.
 */
package com.landalia.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soldedex.R;
import com.landalia.util.CommonUtils;

/**
 * 带编辑框的对话框
 *
 */
public class InputDialog extends Dialog {

    private EditText input ;
    private TextView titleText ;
    private TextView button1Text ;
    private TextView button2Text ;
    private OnInputListener listener ;


    public InputDialog(Context context) {
        super(context, R.style.CustomnewDialog);
        initViews(context);
    }

    /**
     * Self-reference kept so the anonymous click listeners can pass this dialog to onConfirm.
     */
    private InputDialog dialog ;

    private void initViews(Context context) {
        dialog = this;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_input, null);
        setContentView(view);
        input = (EditText) view.findViewById(R.id.input1);
        titleText = (TextView) view.findViewById(R.id.title_text);
        button2Text = (TextView) view.findViewById(R.id.button2_text);
        button1Text = (TextView) view.findViewById(R.id.button1_text);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // Neither button checks listener for null, so setListener must be called before either
        // button is tapped.
        button1Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirm(dialog,v, input.getText().toString().trim());
            }
        });
        button2Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel(v);
                CommonUtils.hideSoftInput(input);
                closeDialog();

            }
        });

    }

    public void showDialog() {
        show();
    }

    /**
     * 设置edittext的hint提示
     */
    public void setInputHint(String hint) {
        input.setHint(hint);
    }

    public void setTitleText(String text) {
        titleText.setText(text);
    }


    public void closeDialog() {
        dismiss();
    }





    public void setButton1Text(String text){
        button1Text.setText(text);
    }
    public void setButton2Text(String text){
        button2Text.setText(text);
    }
    /**
     * Moves the cursor to the end of the new text; text must not be null, since its length is
     * read.
     */
    public void setInputText(String text){
        input.setText(text);
        Log.e("dxsprepoin","长度-->" +text.length());
        input.setSelection(text.length());
    }

    public void setInputType(int type){
        input.setInputType(type);
    }
    /**
     * setFilters replaces the whole filter array, so this method and setAllCapsMaxLength each drop
     * the other's filters, and the last call wins.
     */
    public void setMaxLength(int maxLength){
        input.setFilters(new InputFilter[] {  new InputFilter.LengthFilter(maxLength) } );
    }

    public void setAllCapsMaxLength(int maxLength){
        InputFilter.AllCaps allCaps = new InputFilter.AllCaps();
        input.setFilters(new InputFilter[]{allCaps, new InputFilter.LengthFilter(maxLength)});
    }
    public void configure(String title , String inputHint , String inputText,
                          String button1Text ,String button2Text){
        setTitleText(title);
        // Only one of hint and text is applied: an empty inputText shows the hint, otherwise the
        // text is filled in with the cursor at its end and the hint is left unset.
        if(inputText.length() <= 0) {
            setInputHint(inputHint);
        }else {
            setInputText(inputText);
        }
        setButton1Text(button1Text);
        setButton2Text(button2Text);

    }



    public void setListener(OnInputListener listener) {
        this.listener = listener;
    }

    public interface OnInputListener{
        public void onCancel(View v);

        public void onConfirm(Dialog dialog, View v, String text);
    }


}
