/*
 * Wraps a no-argument lambda so it runs when an Animator finishes, and leaves the other animation
 * callbacks to SimpleAnimationListener.
 */
package com.obtenor.library.ui.multisearchviewlib.extensions

import android.animation.Animator

import com.obtenor.library.ui.multisearchviewlib.helper.SimpleAnimationListener

internal class EndAnimationListener(val onAnimationEnd: () -> Unit) : SimpleAnimationListener() {
  override fun onAnimationEnd(animator: Animator?) {
    onAnimationEnd()
  }
}
