/*
 * ViewModel that only stores the activity, context and root view given to its package-private
 * constructor.
 */
package com.draritra.toolboxchile.ui.drop_nfc;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.lifecycle.ViewModel;

public class DropNfcViewModel extends ViewModel {

    private Context mContext;
    private Activity activity;
    private View rootView;

    DropNfcViewModel(Activity act, Context context, View view){
        activity = act;
        mContext = context;
        rootView = view;
    }

}
