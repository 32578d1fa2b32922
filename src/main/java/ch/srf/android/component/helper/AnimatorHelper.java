/*
 * Runs at most one AnimatorSet at a time per helper, built by a Creator from the given params.
 * Start requests whose params equal the running ones are ignored, and different params cancel the
 * running set first. A start with a positive delay is posted to the main-thread handler, replacing
 * any delayed start still pending. Map keeps one lazily created helper per params key, paired with
 * the creator registered under that key.
 */
package ch.srf.android.component.helper;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Objects;

public class AnimatorHelper<T extends AnimatorHelper.Params> {


    private Creator<T> creator;
    private Pair<T, AnimatorSet> current;
    /**
     * Bound to the main looper, so delayed starts always run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    public static Map newMap(Creator... creators) {
        return new Map(creators);
    }

    public static abstract class Params {
        public abstract @NonNull String getKey();
        @Override
        public boolean equals(@Nullable Object other) {
            if(other == null) return false;
            if(other.getClass() != this.getClass()) return false;

            // Params are equal when they share a class and a key, whatever their other fields.
            return Objects.equals(this.getKey(), ((Params)other).getKey());
        }
        @Override
        public int hashCode() {
            return this.getKey().hashCode();
        }
    }


    public static class Map {

        private java.util.Map<String, Creator> creators = new HashMap<>();
        private java.util.Map<String, AnimatorHelper> runnings = new HashMap<>();


        private Map(Creator... creators) {
            for (Creator creator : creators) {
                this.creators.put(creator.getKey(), creator);
            }
        }


        public void start(@NonNull Params params) {
            start(params, null);
        }


        public void start(@NonNull Params params, @Nullable Runnable then) {
            start(params, then, 0);
        }

        public void start(@NonNull Params params, @Nullable Runnable then, long delay) {
            // The params key must match a creator key given to newMap. Otherwise creators.get
            // returns null and the new helper holds a null creator.
            AnimatorHelper helper = this.runnings.get(params.getKey());
            if (helper == null) {
                helper = new AnimatorHelper(creators.get(params.getKey()));
            }
            helper.start(params, then, delay);
            this.runnings.put(params.getKey(), helper);
        }

    }


    public interface Creator<T> {
        String getKey();
        AnimatorSet create(T params);
    }


    public AnimatorHelper(Creator<T> creator) {
        this.creator = creator;
    }


    public void start(@NonNull T params, Runnable then) {
        start(params, then, 0);
    }

    public void start(@NonNull T params, Runnable then, long delay) {
        if(delay > 0) {
            // Clears every pending delayed start on this helper, so only the most recent delayed
            // request runs.
            this.handler.removeCallbacksAndMessages(null);
            // Reposts through the two-argument start, which uses a delay of 0 and so runs the
            // immediate path.
            this.handler.postDelayed(() -> start(params, then), delay);
            return;
        }

        if (this.current != null) {
            // Because equality is by key, a second start with the same key while a set is running
            // is dropped.
            if (this.current.first.equals(params)) return;
            else this.current.second.cancel();
        }

        AnimatorSet animatorSet = this.creator.create(params);
        // A null set starts nothing, and then is never run.
        if (animatorSet != null) {
            animatorSet.addListener(new OnFinishedAdapter(() -> {
                // Clearing current lets equal params start again once this set has ended.
                this.current = null;
                if (then != null) then.run();
            }));
            this.current = new Pair<>(params, animatorSet);
            animatorSet.start();
        }
    }


    /**
     * Forwards only onAnimationEnd to the command.
     */
    static class OnFinishedAdapter implements Animator.AnimatorListener {

        Runnable command;


        OnFinishedAdapter(Runnable then) {
            super();
            this.command = then;
        }


        @Override
        public void onAnimationStart(Animator animator) {
        }


        @Override
        public void onAnimationEnd(Animator animator) {
            this.command.run();
        }


        @Override
        public void onAnimationCancel(Animator animator) {
        }


        @Override
        public void onAnimationRepeat(Animator animator) {
        }

    }

}
