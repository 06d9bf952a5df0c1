package com.solvonix.dealert

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

// Callers toast from background coroutines too, so the toast is posted to the main thread.
fun Context.toast(message: String) {
    Handler(Looper.getMainLooper()).post { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
}

fun Context.log(message: String) {
    Log.d("Dealert", message)
}
