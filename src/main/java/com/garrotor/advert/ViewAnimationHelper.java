/*
 * Runs 500 ms show and hide animations on a view: a fade in, and slides that move the bottom
 * margin between zero and minus the offset. Each method clears the view's current animation first.
 * The show listeners make the view visible as the animation starts, and the hide listener sets it
 * to GONE when the slide out ends. The slides require the view's layout params to be
 * RelativeLayout.LayoutParams.
 */
package com.garrotor.advert;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

class ViewAnimationHelper {
	public void fadeIn(final View view) {
		// Cancels any animation in progress so the new one does not overlap it.
		view.clearAnimation();

		AlphaAnimation animation = new AlphaAnimation(0, 1);
		animation.setAnimationListener(createShowListener(view));
		animation.setDuration(500);

		view.startAnimation(animation);
	}

	public void slideIn(final View view, int presentationOffset) {
		view.clearAnimation();

		Animation animation = new SlideInAnimation(view, presentationOffset);
		animation.setAnimationListener(createShowListener(view));
		animation.setDuration(500);

		view.startAnimation(animation);
	}

	public void slideOut(final View view, int presentationOffset) {
		view.clearAnimation();

		Animation animation = new SlideOutAnimation(view, presentationOffset);
		animation.setAnimationListener(createHideListener(view));
		animation.setDuration(500);

		view.startAnimation(animation);
	}

	private Animation.AnimationListener createShowListener(final View view) {
		return new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		};
	}

	private Animation.AnimationListener createHideListener(final View view) {
		return new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE rather than INVISIBLE, so the view also stops taking space in the layout.
				view.setVisibility(View.GONE);
			}
		};
	}

	/**
	 * Shares the view and pixel offset between the two slide animations and reports that they
	 * change bounds.
	 */
	private class OffsetAnimation extends Animation {
		protected final View view;

		protected final int offset;

		public OffsetAnimation(View view, int offset) {
			this.view = view;
			this.offset = offset;
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}

	private class SlideInAnimation extends OffsetAnimation {

		public SlideInAnimation(View view, int offset) {
			super(view, offset);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);

			// The cast throws ClassCastException if the view's parent uses other layout params.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();

			// bottomMargin moves from -offset to 0; e.g. offset 200 at interpolatedTime 0.25 gives
			// 0.75 * 200 * -1 = -150.
			params.bottomMargin = (int) ((1 - interpolatedTime) * offset * -1);
			view.requestLayout();
		}

	}

	private class SlideOutAnimation extends OffsetAnimation {

		public SlideOutAnimation(View view, int offset) {
			super(view, offset);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();

			// Reverse of the slide in: the margin goes from 0 to -offset, so offset 200 at
			// interpolatedTime 0.5 gives -100.
			params.bottomMargin = (int) (interpolatedTime * offset * -1);
			view.requestLayout();
		}

	}
}
