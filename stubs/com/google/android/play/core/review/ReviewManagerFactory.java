// Stand-in for play core's review manager factory (com.google.android.play:core 1.9.0). Its review
// manager asks the Play Store app for the in-app review, and there is no Play Store here; this one
// hands out play core's own FakeReviewManager, whose review flow completes without showing a form.
package com.google.android.play.core.review;

import android.content.Context;

import com.google.android.play.core.review.testing.FakeReviewManager;

public class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
