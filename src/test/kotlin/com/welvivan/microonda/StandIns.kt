/*
 * Helpers shared by the Robolectric tests. One points both the stored setting and
 * ZOHOCreator.baseUrl at the address StandInServer starts on. Another spins the main looper until
 * a condition holds, and openHub uses that wait to return a hub whose fragment is already in
 * place.
 */
package com.welvivan.microonda

import android.content.Context
import android.content.Intent
import com.welvivan.microonda.stubs.StandInServer
import com.zoho.creator.framework.utils.ZOHOCreator
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Starts the stand-in server and points the app's server setting at it, as the app reads it. */
fun pointAppAtStandInServer(): String {
    val url = StandInServer.start()
    // commit() writes synchronously, so the setting is stored before any activity that starts
    // afterwards reads it.
    RuntimeEnvironment.getApplication().getSharedPreferences(ZCreatorApplication.SETTINGS_PREFS, Context.MODE_PRIVATE)
        .edit().putString(ZCreatorApplication.KEY_SERVER_BASE_URL, url).commit()
    ZOHOCreator.baseUrl = url
    return url
}

/** Runs the main looper until [done] holds (work on other threads, such as server calls, lands there). */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        if (done()) return
        // The check comes after done(), so a condition that turns true on the final pass still
        // succeeds. With the default 10 000 ms and a 10 ms sleep, there are at most about a
        // thousand passes before the IllegalStateException.
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(10)
    }
}

/** Opens the settings hub as the launcher does, and waits until its start has loaded the user's data and shows it. */
fun openHub(intent: Intent = Intent()): ActivityController<SettingsActivity> =
    Robolectric.buildActivity(SettingsActivity::class.java, intent.setClass(RuntimeEnvironment.getApplication(), SettingsActivity::class.java))
        .setup().also { hub -> idleUntil { hub.get().supportFragmentManager.findFragmentById(R.id.fragment_container) != null } }
