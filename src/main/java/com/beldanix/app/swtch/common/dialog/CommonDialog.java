/*
 * Shows a confirm-style popup with an optional title, a message, an optional text input, and
 * cancel and OK buttons, all on one layout set once in the constructor. Each showDialog overload
 * looks up the views, fills in or hides them from its arguments, routes every button to this
 * class's onClick, and shows the dialog. onClick forwards to the OK or cancel listener and then
 * dismisses unless autoDismiss is off. Listener fields are read at click time, so they can be set
 * any time before a click.
 */
package com.beldanix.app.swtch.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.utils.Utils;

public class CommonDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = CommonDialog.class.getSimpleName();

    private Context context = null;
    private FrameLayout titleLayout = null;
    private TextView txTitle = null;
    private TextView txContent = null;
    private ImageButton btnClose = null;
    private Button btnEsc = null;
    private Button btnOk = null;
    private ImageView imgLine = null;
    private EditText etContent = null;

    private OnEscClickListener onEscClickListener = null;
    private OnOkClickListener onOkClickListener = null;

    /**
     * Starts true and is changed only by the overload that takes a boolean. The other overloads
     * keep whatever value an earlier call on this instance left.
     */
    private boolean autoDismiss = true; // 단추를 눌렀을때 다이알로그를 자동적으로 사라지게 할것인가를 나타내는 변수


    public CommonDialog(Context context) {
        super(context, R.style.DialogTheme);
        this.context = context;
        init();
    }

    private void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Content is set here, unlike ButtonDialog, so every showDialog overload can find its
        // views without setting a layout. requestWindowFeature has to come before this call.
        setContentView(R.layout.dialog_common_layout);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    /**
     * Returns null until the overload with a hint has run, since only that overload looks this
     * field up. The OK listener runs before any dismiss, so the typed text can still be read
     * there.
     */
    public EditText getEtContent() {
        return etContent;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // The close icon has no handler of its own. It falls through to the shared dismiss step
        // below, so it closes the dialog only when autoDismiss is true.
        if (viewId == R.id.btn_close) {

        } else if (viewId == R.id.btn_ok) {

            if (onOkClickListener != null)
                onOkClickListener.OnOkClick();

        } else if (viewId == R.id.btn_esc) {
            if (onEscClickListener != null)
                onEscClickListener.OnEscClick();
        }

        // Runs after the listener, so a handler still sees the dialog showing. With autoDismiss
        // false, every button, including close, leaves the dialog open and the caller has to
        // dismiss it.
        if (autoDismiss)
            dismiss();
    }

    public void setOnEscClickListener(OnEscClickListener onEscClickListener) {
        this.onEscClickListener = onEscClickListener;
    }

    public void setOnOkClickListener(OnOkClickListener onOkClickListener) {
        this.onOkClickListener = onOkClickListener;
    }

    /**
     * This is the only overload that sets autoDismiss and hides the close icon.
     */
    public void showDialog(String title, String content, String escText, String okText, boolean autoDismiss) {

        this.autoDismiss = autoDismiss;

        titleLayout = findViewById(R.id.title_layout);
        txTitle = findViewById(R.id.tx_title);
        btnClose = findViewById(R.id.btn_close);
        txContent = findViewById(R.id.content);
        btnEsc = findViewById(R.id.btn_esc);
        btnOk = findViewById(R.id.btn_ok);
        imgLine = findViewById(R.id.btn_line);

        btnClose.setVisibility(View.GONE);

        // 재목설정
        if (!Utils.isNull(title)) {
            titleLayout.setVisibility(View.VISIBLE);
            txTitle.setText(title);
        }

        // 내용설정
        if (!Utils.isNull(content)) {
            txContent.setText(content);
        }

        // 거절단추 글자 설정
        if (!Utils.isNull(escText)) {
            btnEsc.setText(escText);
        }else{
            btnEsc.setVisibility(View.GONE);
            imgLine.setVisibility(View.GONE);
        }

        // 확인 글자 설정
        if (!Utils.isNull(okText)) {
            btnOk.setText(okText);
        }else{
            btnOk.setVisibility(View.GONE);
            imgLine.setVisibility(View.GONE);
        }

        btnClose.setOnClickListener(this);
        btnEsc.setOnClickListener(this);
        btnOk.setOnClickListener(this);

        show(); // 다이알로그 현시
    }

    /**
     * Works like the boolean overload, except that autoDismiss and the close icon's visibility
     * stay as the layout or an earlier call left them.
     */
    public void showDialog(String title, String content, String escText, String okText) {
        titleLayout = findViewById(R.id.title_layout);
        txTitle = findViewById(R.id.tx_title);
        btnClose = findViewById(R.id.btn_close);
        txContent = findViewById(R.id.content);
        btnEsc = findViewById(R.id.btn_esc);
        btnOk = findViewById(R.id.btn_ok);
        imgLine = findViewById(R.id.btn_line);

        // 재목설정
        if (!Utils.isNull(title)) {
            titleLayout.setVisibility(View.VISIBLE);
            txTitle.setText(title);
        }

        // 내용설정
        if (!Utils.isNull(content)) {
            txContent.setText(content);
        }

        // 거절단추 글자 설정
        if (!Utils.isNull(escText)) {
            btnEsc.setText(escText);
        }else{
            btnEsc.setVisibility(View.GONE);
            imgLine.setVisibility(View.GONE);
        }

        // 확인 글자 설정
        if (!Utils.isNull(okText)) {
            btnOk.setText(okText);
        }else{
            btnOk.setVisibility(View.GONE);
            imgLine.setVisibility(View.GONE);
        }

        btnClose.setOnClickListener(this);
        btnEsc.setOnClickListener(this);
        btnOk.setOnClickListener(this);

        show(); // 다이알로그 현시
    }

    /**
     * Adds the text input: it is made visible with the given hint and stored in etContent for
     * getEtContent. Note that the hint comes before the button labels in the argument order.
     */
    public void showDialog(String title, String content, String hint, String escText, String okText) {
        titleLayout = findViewById(R.id.title_layout);
        txTitle = findViewById(R.id.tx_title);
        btnClose = findViewById(R.id.btn_close);
        txContent = findViewById(R.id.content);
        btnEsc = findViewById(R.id.btn_esc);
        btnOk = findViewById(R.id.btn_ok);
        imgLine = findViewById(R.id.btn_line);
        etContent = findViewById(R.id.edit_content);
        etContent.setVisibility(View.VISIBLE);
        etContent.setHint(hint);

        // 제목설정
        if (!Utils.isNull(title)) {
            titleLayout.setVisibility(View.VISIBLE);
            txTitle.setText(title);
        }

        // 내용설정
        if (!Utils.isNull(content)) {
            txContent.setText(content);
        }

        // 거절단추 글자 설정
        if (!Utils.isNull(escText)) {
            btnEsc.setText(escText);
        }else{
            btnEsc.setVisibility(View.GONE);
            imgLine.setVisibility(View.GONE);
        }

        // 확인 글자 설정
        if (!Utils.isNull(okText)) {
            btnOk.setText(okText);
        }else{
            btnOk.setVisibility(View.GONE);
            imgLine.setVisibility(View.GONE);
        }

        btnClose.setOnClickListener(this);
        btnEsc.setOnClickListener(this);
        btnOk.setOnClickListener(this);

        show(); // 다이알로그 현시
    }


    //다이알로그의 거절단추를 클릭했을때 처리기
    public interface OnEscClickListener{
        /**
         * Called from onClick before any auto-dismiss, so the dialog is still showing when this
         * runs.
         */
        void OnEscClick();
    }
    //다이알로그의 확인단추를 클릭헀을때 처리기
    public interface OnOkClickListener{
        void OnOkClick();
    }

}
