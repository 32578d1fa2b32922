package ch.srg.srgmediaplayer.fragment.utils;

import androidx.annotation.NonNull;

/**
 * Digit helpers for the countdown.
 */
public final class DigitsTools {

    private DigitsTools() {
    }

    /**
     * Writes the tens and the units of value into digits[0] and digits[1]; values above 99 keep
     * their last two digits, negative values count as 0. For example 42 gives {4, 2}.
     */
    public static void extractTwoDigitsNumber(int value, @NonNull int[] digits) {
        int number = Math.max(0, value) % 100;
        digits[0] = number / 10;
        digits[1] = number % 10;
    }
}
