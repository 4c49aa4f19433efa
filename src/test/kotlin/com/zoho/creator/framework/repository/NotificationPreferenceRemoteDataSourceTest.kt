/*
 * Calls NotificationPreferenceRemoteDataSourceImpl over HTTP and checks both its replies and the
 * ZCException it raises. setUp sets the application context, sets the base URL from
 * StandInServer.start(), installs a StandInSignIn as oauthHelper and signs in a user whose id is
 * unique to the test instance, so flagsOf(userId) gives each test its own map. The third test
 * moves the base URL to a local HttpServer whose body it sets per call. failure runs a suspend
 * call and returns the ZCException it throws, or fails the test.
 */
package com.zoho.creator.framework.repository

import com.sun.net.httpserver.HttpServer
import com.welvivan.microonda.stubs.NotificationPreferenceRoutes
import com.welvivan.microonda.stubs.StandInServer
import com.welvivan.microonda.stubs.StandInSignIn
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.notification.ZCNotificationCategory
import com.zoho.creator.framework.model.notification.preference.NotificationConfig
import com.zoho.creator.framework.repository.datasource.remote.impl.NotificationPreferenceRemoteDataSourceImpl
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress

/** Fetch and save notification preferences through the data source against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class NotificationPreferenceRemoteDataSourceTest {
    private val dataSource = NotificationPreferenceRemoteDataSourceImpl()
    private val signIn = StandInSignIn()
    /**
     * JUnit makes a new instance per test, and nanoTime gives each one a user id of its own, so
     * flags never carry over.
     */
    private val userId = "user-" + System.nanoTime()

    @Before
    fun setUp() {
        // The data source reads these globals, so they are set before any call.
        ZOHOCreator.applicationContext = RuntimeEnvironment.getApplication()
        ZOHOCreator.baseUrl = StandInServer.start()
        ZOHOCreator.oauthHelper = signIn
        signIn.signIn(ZOHOUser("Ann", listOf("ann@example.com"), null, userId))
    }

    /**
     * Each call fetches again and returns the enabled flag for each category in the order given.
     */
    private fun flags(vararg categories: ZCNotificationCategory) = runBlocking {
        val preference = dataSource.getNotificationPreferences().data
        categories.map { preference.isEnabledForCategory(it) }
    }

    @Test
    fun fetchReturnsHeldFlagsAndSaveChangesThem() = runBlocking {
        val held = NotificationPreferenceRoutes.flagsOf(userId)
        val all = ZCNotificationCategory.values()
        // The expected list relies on values() giving record mentions, approval and blueprint in
        // that order, matching the keys.
        assertEquals(listOf(held["record_mentions"], held["approval_workflow"], held["blueprint"]), flags(*all))

        // Only approval and blueprint are set off; record mentions reads true after the save.
        val config = NotificationConfig().setEnabledForCategory(ZCNotificationCategory.APPROVAL, false)
            .setEnabledForCategory(ZCNotificationCategory.BLUE_PRINT_TRANSITION, false)
        assertTrue(dataSource.saveNotificationPreference(config).data)
        assertEquals(listOf(true, false, false), flags(*all))
    }

    @Test
    fun serverErrorReplyEndsInZCExceptionWithItsMessage() {
        signIn.signOut()
        val fetchError = failure { dataSource.getNotificationPreferences() }
        val saveError = failure { dataSource.saveNotificationPreference(NotificationConfig()) }
        for (e in listOf(fetchError, saveError)) {
            // The fetch and the save fail with the same type, message and resolution.
            assertEquals(5, e.errorType)
            assertEquals("Invalid or missing access token", e.errorMessage)
            assertEquals("Error code: 2945", e.resolution)
        }
    }

    @Test
    fun emptyMalformedAndIncompleteRepliesEndInZCException() {
        // The handler closure reads this var on every request, so changing it changes the next
        // reply without restarting the server.
        var reply = ""
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = reply.toByteArray()
            // A length of -1 tells HttpServer there is no body; otherwise the exact byte count is
            // sent.
            exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Port 0 lets the system choose a free port, which is read back from the server's address.
        ZOHOCreator.baseUrl = "http://127.0.0.1:${server.address.port}"
        try {
            val empty = failure { dataSource.getNotificationPreferences() }
            // An empty body gives type 2 with an empty resolution; apiLabel names the call, which
            // tells the fetch from the save.
            assertEquals(listOf(2, "", "Get notification Preferences"), listOf(empty.errorType, empty.resolution, empty.apiLabel))
            val emptySave = failure { dataSource.saveNotificationPreference(NotificationConfig()) }
            assertEquals(listOf(2, "Save notification Preferences"), listOf(emptySave.errorType, emptySave.apiLabel))

            // Cut-off JSON fails in parsing, and the resolution carries the parser's message after
            // a fixed prefix.
            reply = "{\"code\":3000,"
            val malformed = failure { dataSource.getNotificationPreferences() }
            assertEquals(2, malformed.errorType)
            assertTrue(malformed.resolution, malformed.resolution.startsWith("Error in parser: "))

            // Well-formed JSON without the category key gives type 5 and a resolution naming the
            // missing key.
            reply = "{\"code\":3000}"
            val noCategory = failure { dataSource.getNotificationPreferences() }
            assertEquals(listOf(5, "Notification category key not found"), listOf(noCategory.errorType, noCategory.resolution))
        } finally {
            // In finally, so the server stops even when an assertion fails.
            server.stop(0)
        }
    }

    /**
     * return@runBlocking leaves with the caught exception. If call returns normally, fail throws,
     * and the throw after it gives the block the type Nothing because fail is declared to return
     * Unit.
     */
    private fun failure(call: suspend () -> Unit): ZCException = runBlocking {
        try {
            call()
        } catch (e: ZCException) {
            return@runBlocking e
        }
        fail("no ZCException")
        throw AssertionError()
    }
}
