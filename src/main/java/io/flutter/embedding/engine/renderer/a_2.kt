package io.flutter.embedding.engine.renderer

import android.content.pm.PackageManager

object a_2 {
    // The flags resolveService takes from API 33 on: none.
    @JvmStatic
    fun x(): PackageManager.ResolveInfoFlags = PackageManager.ResolveInfoFlags.of(0L)
}
