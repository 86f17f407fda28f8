/*
 * Builds a popup that cannot be cancelled, with a close icon and up to three action buttons, in
 * three layouts: three buttons, two buttons, or a message with one OK button. Callers register the
 * top, center and bottom listeners first. They then call one show method, which sets its layout,
 * fills in the texts, wires the clicks and shows the dialog. The action buttons only forward to
 * the stored listeners and do not themselves close the dialog; only the close icon dismisses it.
 */
package com.beldanix.app.swtch.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.utils.Utils;

/**
 * 버턴이 있는 다이알로그
 * */
public class ButtonDialog extends Dialog  {

    private Context context = null;

    /**
     * Listeners are kept across show calls, so one set before any show method applies to whichever
     * layout is shown. A null listener turns that button's click into a no-op.
     */
    private OnBtnTopClicklistener onBtnTopClicklistener = null;
    private OnBtnCenterClicklistener onBtnCenterClicklistener = null;
    private OnBtnBottomClicklistener onBtnBottomClicklistener = null;

    /**
     * Applies the DialogTheme style and the window setup once. No layout is set here because each
     * show method picks its own.
     */
    public ButtonDialog(Context context) {
        super(context, R.style.DialogTheme);
        this.context = context;
        init();
    }

    private void init() {
        // Must run before any setContentView call, because Android rejects window feature requests
        // after content is set. That is why it sits in the constructor, ahead of the show methods.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Together these flags ignore outside touches and the back key, leaving the close icon, or
        // a listener that dismisses, as the only ways to close the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    public void setOnBtnBottomClicklistener(
            OnBtnBottomClicklistener onBtnBottomClicklistener) {
        this.onBtnBottomClicklistener = onBtnBottomClicklistener;
    }

    public void setOnBtnCenterClicklistener(
            OnBtnCenterClicklistener onBtnCenterClicklistener) {
        this.onBtnCenterClicklistener = onBtnCenterClicklistener;
    }

    public void setOnBtnTopClicklistener(OnBtnTopClicklistener onBtnTopClicklistener) {
        this.onBtnTopClicklistener = onBtnTopClicklistener;
    }

    /**
     * 3개의 단추를 가진 다이알로그를 현시한다.
     * */
    public void show3ButtonDialog(String title, String topText, String centerText, String bottomText) {

        // Replaces any earlier content, so calling a different show method on the same instance
        // swaps the layout while the listener fields carry over unchanged.
        setContentView(R.layout.dialog_store_layout);

        TextView txTitle = findViewById(R.id.tx_title);
        ImageButton btnClose = findViewById(R.id.btn_close);
        Button btnTop = findViewById(R.id.btn_top);
        Button btnCenter = findViewById(R.id.btn_center);
        Button btnBottom = findViewById(R.id.btn_bottom);
        ImageView imgLine = findViewById(R.id.img_line);

        // 제목설정
        if (!Utils.isNull(title)) {
            txTitle.setText(title);
        }

        // 위쪽 단추 문구 설정
        if (!Utils.isNull(topText)) {
            btnTop.setText(topText);
        }

        // 아래쪽 단추 문구 설정
        if (!Utils.isNull(bottomText)) {
            btnBottom.setText(bottomText);
        }

        // 중간 단추 문구 설정
        if (!Utils.isNull(centerText)) {
            btnCenter.setText(centerText);
        }

        // 엑스단추 클릭리벤트 처리기
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // 위쪽단추 클릭리벤트처리기
        btnTop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The null check lets a caller omit any listener; the click then does nothing and
                // the dialog stays open.
                if (onBtnTopClicklistener != null)
                    onBtnTopClicklistener.onBtnTopClick();
            }
        });

        // 중간단추 클릭리벤트처리기
        btnCenter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onBtnCenterClicklistener != null)
                    onBtnCenterClicklistener.onBtnCenterClick();
            }
        });

        // 아래쪽단추 클릭리벤트처리기
        btnBottom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onBtnBottomClicklistener != null)
                    onBtnBottomClicklistener.onBtnBottomClick();
            }
        });

        show(); // 다이알로그 현시
    }


    /**
     * 2개의 단추를 가진 다이알로그를 현시한다.
     * */
    public void showBtnTwoDialog(String title, String topText, String bottomText){

        // Uses a separate two-button layout, which has no center button, so the center listener
        // plays no part here.
        setContentView(R.layout.dialog_two_button_layout);

        TextView txTitle = findViewById(R.id.tx_title);
        ImageButton btnClose = findViewById(R.id.btn_close);
        Button btnTop = findViewById(R.id.btn_top);
        Button btnBottom = findViewById(R.id.btn_bottom);
        ImageView imgLine = findViewById(R.id.img_line);

        // 제목설정
        if (!Utils.isNull(title)) txTitle.setText(title);

        // 위쪽단추문구 설정
        if (!Utils.isNull(topText)) {
            btnTop.setText(topText);
        }else{
            btnTop.setVisibility(View.GONE);
            imgLine.setVisibility(View.GONE);
        }

        // 아래쪽단추문구 설정
        if (!Utils.isNull(bottomText)) {
            btnBottom.setText(bottomText);
        }else{
            btnBottom.setVisibility(View.GONE);
            imgLine.setVisibility(View.GONE);
        }

        // 엑스단추 클릭리벤트처리기
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // 위쪽단추 클릭리벤트처리기
        btnTop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(onBtnTopClicklistener!=null)
                    onBtnTopClicklistener.onBtnTopClick();
            }
        });


        // 아래쪽단추 클릭리벤트처리기
        btnBottom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(onBtnBottomClicklistener!=null)
                    onBtnBottomClicklistener.onBtnBottomClick();
            }
        });

        show(); // 다이알로그 현시
    }


    /**
     * 냉장고에 넣는 예 다이알로그를 현시한다.
     * */
    public void showStoreFridgeDialog(String title,String content){

        // Shows a title and a message above a single OK button, with no layout-defined fallback
        // logic beyond keeping the default text when a value is flagged by Utils.isNull.
        setContentView(R.layout.dialog_store_fridge_layout);

        TextView txTitle = findViewById(R.id.tx_title);
        ImageButton btnClose = findViewById(R.id.btn_close);
        Button btnOk = findViewById(R.id.btn_ok);
        TextView txContent = findViewById(R.id.tx_content);

        // 제목설정
        if (!Utils.isNull(title)) txTitle.setText(title);
        //내용 설정
        if(!Utils.isNull(content)) txContent.setText(content);

        // 엑스단추 클릭리벤트처리기
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // 아래쪽단추 클릭리벤트처리기
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The OK button reports through the bottom-button listener, so callers register
                // setOnBtnBottomClicklistener for it. The top and center listeners are not used in
                // this layout.
                if(onBtnBottomClicklistener!=null)
                    onBtnBottomClicklistener.onBtnBottomClick();
            }
        });

        show(); // 다이알로그 현시

    }

    //위쪽 단추를 클릭했을때 처리기
    public interface OnBtnTopClicklistener{
        void onBtnTopClick();
    }
    //중간단추를 클릭했을때 처리기
    public interface OnBtnCenterClicklistener{
        void onBtnCenterClick();
    }
    //아래쪽 단추를 클릭했을때
    public interface OnBtnBottomClicklistener{
        void onBtnBottomClick();
    }

}
