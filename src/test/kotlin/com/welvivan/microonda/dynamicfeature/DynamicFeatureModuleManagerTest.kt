/*
 * Drives the app's featureModuleHelper through real installs in local-testing mode and records
 * every state its listener reports. Before any request, the test rewrites the package info
 * Robolectric serves for the app, adding the meta-data entry and certificate. It also copies the
 * split into the external files folder. The calls then run in a fixed order, because each check
 * relies on what the earlier ones left: a MAP install, a concurrent MAP request that is refused,
 * an AR install with no split, and a repeat MAP request.
 */
package com.welvivan.microonda.dynamicfeature

import android.content.pm.Signature
import android.os.Looper
import com.welvivan.microonda.R
import com.welvivan.microonda.ZCreatorApplication
import com.welvivan.microonda.idleUntil
import com.zoho.creator.ui.base.dynamicfeature.FeatureModule
import com.zoho.creator.ui.base.dynamicfeature.FeatureModuleState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Installs feature modules through the Play feature-delivery library's local-testing mode: the app is set up as
 * `bundletool --local-testing` leaves it (a `local_testing_dir` meta-data entry, the split files in that
 * folder, base and splits signed with one key). src/test/data/local_testing/map.apk is a split "map" (aapt2 link of a split
 * manifest with the app's versionCode 1, signed v2 with apksigner); app-cert.der is its signing certificate.
 */
@RunWith(RobolectricTestRunner::class)
class DynamicFeatureModuleManagerTest {

    @Test
    fun installsModulesThroughLocalTesting() {
        val app = RuntimeEnvironment.getApplication() as ZCreatorApplication
        val base = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // getInternalMutablePackageInfo returns the record the shadow package manager hands out.
        // These edits are therefore what the library sees when it reads the app's meta-data and
        // signatures.
        base.applicationInfo!!.metaData.putString("local_testing_dir", "local_testing")
        base.signatures = arrayOf(Signature(resource("app-cert.der")))
        // The folder name must equal the meta-data value just set; mkdirs creates it when it is
        // missing.
        File(app.getExternalFilesDir(null), "local_testing").apply { mkdirs() }.resolve("map.apk").writeBytes(resource("map.apk"))
        val helper = app.featureModuleHelper
        assertFalse(helper.isModuleInstalled(FeatureModule.MAP))

        val map = install(helper::installFeatureModule, FeatureModule.MAP)
        // A second request while the first runs is refused, and its listener hears nothing after that.
        val refused = install(helper::installFeatureModule, FeatureModule.MAP)
        idleUntil { map.lastOrNull().let { it is FeatureModuleState.Installed || it is FeatureModuleState.InstallError } }
        assertTrue(refused.last() is FeatureModuleState.InstallError)
        assertTrue(map.first() is FeatureModuleState.Downloading)
        // Downloading may arrive any number of times. Apart from those, exactly one Installed must
        // arrive and nothing else.
        assertEquals(listOf(FeatureModuleState.Installed), map.filter { it !is FeatureModuleState.Downloading })
        assertTrue(helper.isModuleInstalled(FeatureModule.MAP))

        // No split file for AR: the library refuses the install and the listener hears the generic error.
        val ar = install(helper::installFeatureModule, FeatureModule.AR)
        idleUntil { ar.isNotEmpty() }
        val error = (ar.single() as FeatureModuleState.InstallError).error
        assertEquals(app.getString(R.string.commonerror_erroroccured), error.message)
        // The technical message doubles as the failure text, so a mismatch shows what it held.
        assertTrue(error.technicalMessage, error.technicalMessage.startsWith("module:ar;"))
        assertFalse(helper.isModuleInstalled(FeatureModule.AR))

        // Installed already: Installed at once, and no session starts (nothing more arrives).
        val again = install(helper::installFeatureModule, FeatureModule.MAP)
        assertEquals(listOf(FeatureModuleState.Installed), again.toList())
        // Five seconds of simulated main-looper time give any late callback the chance to arrive
        // before the size and MAP checks.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        assertEquals(1, again.size)
        assertTrue("the MAP listener heard another session", map.none { it is FeatureModuleState.InstallError })
    }

    private fun install(
        start: (FeatureModule, com.zoho.creator.ui.base.dynamicfeature.FeatureModuleInstallStateListener?) -> Unit,
        module: FeatureModule
    ): MutableList<FeatureModuleState> {
        val states = mutableListOf<FeatureModuleState>()
        // Every callback must name the module that was asked for. states fills as callbacks
        // arrive, so callers read it only after idling.
        start(module) { reported, state -> assertEquals(module, reported); states += state }
        return states
    }

    private fun resource(name: String) = File("src/test/data/local_testing", name).readBytes()
}
