/*
 * An annotated AppGlideModule, which lets Glide's annotation processor generate the app's Glide
 * API.
 */
package com.solvonix.dealert

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyAppGlideModule : AppGlideModule()
