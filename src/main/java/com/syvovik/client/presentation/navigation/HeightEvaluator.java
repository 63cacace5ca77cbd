package com.syvovik.client.presentation.navigation;

import android.animation.TypeEvaluator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Evaluator for ValueAnimator.ofObject that animates a view's height. Each step sets the
 * interpolated height on the view's LayoutParams and asks for a new layout.
 */
public class HeightEvaluator implements TypeEvaluator<Integer> {

    private final View view;

    public HeightEvaluator(View view) {
        this.view = view;
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int height = (int) (startValue + (endValue - startValue) * fraction);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
        return height;
    }
}
