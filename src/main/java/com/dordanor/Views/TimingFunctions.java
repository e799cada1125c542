package com.dordanor.Views;

/**
 * Easing curves for hand-driven animations. Each maps a progress in 0..1 to an eased progress in
 * 0..1, slow at both ends and fast in the middle.
 */
public final class TimingFunctions
{
    private TimingFunctions()
    {
    }

    public static float easeInOutQuad(float t)
    {
        return t < 0.5f ? 2 * t * t : 1 - (float) Math.pow(-2 * t + 2, 2) / 2;
    }

    public static float easeInOutCubic(float t)
    {
        return t < 0.5f ? 4 * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 3) / 2;
    }

    public static float easeInOutQuart(float t)
    {
        return t < 0.5f ? 8 * t * t * t * t : 1 - (float) Math.pow(-2 * t + 2, 4) / 2;
    }
}
