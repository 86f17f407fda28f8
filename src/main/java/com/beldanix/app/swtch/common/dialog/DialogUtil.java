/*
 * Opens a ListDialog for choosing a location, currently offering only Settings.defaultLocation as
 * a single entry labelled with its name. The caller's listener receives that entry and position 0
 * when it is tapped, and the list dialog then closes.
 */
package com.beldanix.app.swtch.common.dialog;

import android.content.Context;

import com.beldanix.app.swtch.Settings;
import com.beldanix.app.swtch.data.net.model.Types;

import java.util.ArrayList;

public class DialogUtil {

    public static void showNationDialog(Context context, String title, Types.Location savedSelectedItem, ListDialog.OnSelectItemListener<Types.Location> onSelectItemListener) {

        // 현재는 기정지방만 목록에 보여준다.
        ArrayList<ListDialog.SelectItem<Types.Location>> list = new ArrayList<>();
        list.add(new ListDialog.SelectItem<>(Settings.defaultLocation.name, Settings.defaultLocation));

        ListDialog listDialog = new ListDialog(context);
        listDialog.setOnSelectItemListener(onSelectItemListener);
        listDialog.showListDialog(title, list);
    }

}
