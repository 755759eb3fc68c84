/*
 * A view click listener that holds a ServicioTelevisionActivity, two strings, a CharSequence
 * array, an int and a Dialog, all given to its constructor. On each click it passes them, in that
 * order and followed by the clicked View, to that activity's
 * _lambda$onCreate$2$ServicioTelevisionActivity method.
 */
package com.draritra.toolboxchile.ui.activities;

import android.app.Dialog;
import android.view.View;

public final class _$$Lambda$ServicioTelevisionActivity$JOrcr1rmyLQB_P2AWgQL_erlgEI implements View.OnClickListener {
    public final ServicioTelevisionActivity f$0;
    public final String f$1;
    public final String f$2;
    public final CharSequence[] f$3;
    public final int f$4;
    public final Dialog f$5;

    public _$$Lambda$ServicioTelevisionActivity$JOrcr1rmyLQB_P2AWgQL_erlgEI(ServicioTelevisionActivity servicioTelevisionActivity, String str, String str2, CharSequence[] charSequenceArr, int i, Dialog dialog) {
        this.f$0 = servicioTelevisionActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = charSequenceArr;
        this.f$4 = i;
        this.f$5 = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$onCreate$2$ServicioTelevisionActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
