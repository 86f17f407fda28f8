/*
 * Shows a titled, scrollable list of labelled values and reports the one the user taps.
 * showListDialog copies the given entries into mList and attaches a fresh adapter that binds each
 * entry's name to a row. Tapping a row calls the registered listener with that entry and its
 * position, then dismisses. The close icon dismisses without calling the listener.
 */
package com.beldanix.app.swtch.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.utils.Utils;

import java.util.ArrayList;

public class ListDialog<T> extends Dialog {

    private static final String TAG = ListDialog.class.getSimpleName();

    private Context context;

    private OnSelectItemListener<T> onSelectItemListener;

    /**
     * The adapter reads rows from this list, which is refilled on each showListDialog call. Adding
     * or removing entries in the caller's list afterwards does not change the rows.
     */
    private ArrayList<SelectItem<T>> mList = new ArrayList<>();

    public ListDialog(Context context) {
        super(context, R.style.DialogTheme);
        this.context = context;
        init();
    }

    private void init(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The layout is set once here, so showListDialog can look up views directly. Unlike the
        // other dialogs, the cancel behaviour is left at the Dialog defaults.
        setContentView(R.layout.dialog_list_layout);
    }

    public OnSelectItemListener<T> getOnSelectItemListener() {
        return onSelectItemListener;
    }

    public void setOnSelectItemListener(OnSelectItemListener<T> onSelectItemListener) {
        this.onSelectItemListener = onSelectItemListener;
    }

    public void showListDialog(String title, ArrayList<SelectItem<T>> list){

        TextView txTitle = findViewById(R.id.tx_title);
        ImageButton btnClose = findViewById(R.id.btn_close);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false));

        // 지방목록설정
        mList.clear();
        mList.addAll(list);
        // A new adapter on each call makes the RecyclerView rebuild every row from mList.
        ListAdapter adapter = new ListAdapter();
        recyclerView.setAdapter(adapter);

        // 제목설정
        if(!Utils.isNull(title)){
            txTitle.setText(title);
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        show();
    }

    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder>{

        @Override
        public int getItemCount() {
            return mList.size();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final SelectItem<T> data = mList.get(position);
            // Captured at bind time and passed to the listener; for example, the third row reports
            // 2.
            final int pos = position;
            holder.txContent.setText(data.name);
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(onSelectItemListener!=null){
                        onSelectItemListener.itemSelected(data,pos);
                    }

                    // Runs even without a listener, so tapping any row always closes the dialog.
                    dismiss();

                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches rows itself. The parent is still
            // passed so that the row's layout params are applied.
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_list_item,parent,false);
            return new ViewHolder(view);
        }

        public class ViewHolder extends RecyclerView.ViewHolder{

            FrameLayout itemLayout;
            TextView txContent;

            public ViewHolder(View itemView) {
                super(itemView);

                itemLayout = itemView.findViewById(R.id.item_layout);
                txContent = itemView.findViewById(R.id.tx_content);

            }
        }
    }

    /**
     * Pairs a display label with the value handed back on selection. Both fields are public and
     * can be reassigned.
     */
    public static class SelectItem<T> {
        public String name;
        public T value;

        public SelectItem(String name, T value) {
            this.name = name;
            this.value = value;
        }
    }

    public interface OnSelectItemListener<T>{
        public void itemSelected(SelectItem<T> item,int position);
    }
}
