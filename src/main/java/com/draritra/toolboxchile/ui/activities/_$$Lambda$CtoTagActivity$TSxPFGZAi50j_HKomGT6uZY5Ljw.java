/*
 * A dialog button listener that holds a CtoTagActivity and fourteen strings given when it is
 * built. On click it passes all of them, together with the dialog and the clicked button's index,
 * to that activity's _lambda$saveQRCode$0$CtoTagActivity method. The constructor stores its
 * arguments in f$0 through f$14 in order, and onClick passes f$1 to f$14 on in that same order, so
 * changing either order breaks the match.
 */
package com.draritra.toolboxchile.ui.activities;

import android.content.DialogInterface;

public final class _$$Lambda$CtoTagActivity$TSxPFGZAi50j_HKomGT6uZY5Ljw implements DialogInterface.OnClickListener {
    public final CtoTagActivity f$0;
    public final String f$1;
    public final String f$2;
    public final String f$3;
    public final String f$4;
    public final String f$5;
    public final String f$6;
    public final String f$7;
    public final String f$8;
    public final String f$9;
    public final String f$10;
    public final String f$11;
    public final String f$12;
    public final String f$13;
    public final String f$14;

    public _$$Lambda$CtoTagActivity$TSxPFGZAi50j_HKomGT6uZY5Ljw(CtoTagActivity ctoTagActivity, String str, String str2, String str3, String str4, String str5, String str6, String str7, String str8, String str9, String str10, String str11, String str12, String str13, String str14) {
        this.f$0 = ctoTagActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = str4;
        this.f$5 = str5;
        this.f$6 = str6;
        this.f$7 = str7;
        this.f$8 = str8;
        this.f$9 = str9;
        this.f$10 = str10;
        this.f$11 = str11;
        this.f$12 = str12;
        this.f$13 = str13;
        this.f$14 = str14;
    }

    /**
     * Keeps no state between clicks, so every click makes the same call with the same stored
     * values.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.f$0._lambda$saveQRCode$0$CtoTagActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, dialogInterface, i);
    }
}
