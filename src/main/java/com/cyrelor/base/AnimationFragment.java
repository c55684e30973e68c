/*
 * Lets a host learn when this fragment's transaction animator starts, ends, repeats or is
 * cancelled. The host sets an AnimationCallbacks before the transaction runs. onCreateAnimator
 * then loads the animator resource and attaches a listener that forwards each Animator event to
 * those callbacks.
 */
package com.cyrelor.base;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;

/**
 * A fragment whose transaction animations report to AnimationCallbacks, so the host can act when
 * the fragment has slid out.
 */
public abstract class AnimationFragment extends Fragment {

    public interface AnimationCallbacks {
        void onStart();
        void onEnd();
        void onRepeat();
        void onCancel();
    }

    private AnimationCallbacks animationCallbacks;

    public void setAnimationCallbacks(AnimationCallbacks animationCallbacks) {
        this.animationCallbacks = animationCallbacks;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // 0 means no animation for this transition.
        if (nextAnim == 0) {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        // The callbacks are captured when the animator is created, so a later
        // setAnimationCallbacks call, even with null, does not affect an animation already built.
        final AnimationCallbacks callbacks = animationCallbacks;
        // With no callbacks set, the animator is returned without a listener.
        if (callbacks != null) {
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    callbacks.onStart();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    callbacks.onEnd();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    callbacks.onCancel();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    callbacks.onRepeat();
                }
            });
        }
        return animator;
    }
}
