/*
 * Lets a subclass override only the Animator callbacks it needs; every callback it leaves alone
 * does nothing.
 */
package com.obtenor.library.ui.multisearchviewlib.helper

import android.animation.Animator

/**
 * Animator listener with empty defaults
 */
internal abstract class SimpleAnimationListener : Animator.AnimatorListener {
  override fun onAnimationStart(animator: Animator?) {}

  override fun onAnimationEnd(animator: Animator?) {}

  override fun onAnimationCancel(animator: Animator?) {}

  override fun onAnimationRepeat(animator: Animator?) {}
}
