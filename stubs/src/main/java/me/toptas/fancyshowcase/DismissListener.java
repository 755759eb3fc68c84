// Stand-in for FancyShowCaseView's DismissListener (not served).
package me.toptas.fancyshowcase;

public interface DismissListener {
    void onDismiss(String id);

    void onSkipped(String id);
}
