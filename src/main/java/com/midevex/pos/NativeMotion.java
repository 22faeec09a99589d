package com.midevex.pos;

import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/** Shared enter motion for views. */
final class NativeMotion {
    /** When animators are disabled in system settings the view receives its final state immediately. */
    static void enter(View view) {
        if (view == null) return;
        // Cancelling first lets a repeated call restart from the values set below instead of
        // blending with a running animation.
        view.animate().cancel();
        // The animator switch can only be read from API 26; older versions always animate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) {
            view.setAlpha(1f); view.setTranslationY(0f); return;
        }
        view.setAlpha(0.45f);
        // A 10 dp downward start, e.g. 27.5 px at density 2.75.
        view.setTranslationY(10f * view.getResources().getDisplayMetrics().density);
        view.animate().alpha(1f).translationY(0f).setDuration(190L)
            .setInterpolator(new DecelerateInterpolator()).start();
    }
}
