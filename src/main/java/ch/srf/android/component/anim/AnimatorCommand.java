/*
 * Runs a command on a given view when an animator it listens to ends; Animator also calls
 * onAnimationEnd after a cancel. Every other callback stays empty.
 */
package ch.srf.android.component.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.annotation.NonNull;

public class AnimatorCommand extends AnimatorListenerAdapter {

    private View view;

    private Command command;

    public AnimatorCommand(@NonNull View view, @NonNull Command command) {
        this.view = view;
        this.command = command;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        command.run(view);
    }

    public interface Command {
        void run(View view);
    }
}
