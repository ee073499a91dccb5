package com.priveno.chat

import androidx.test.core.app.ApplicationProvider
import com.priveno.chat.data.snc.ClockSync
import com.priveno.chat.data.snc.ClockSyncInterceptor
import com.priveno.chat.service.ServiceRestartReceiver
import com.priveno.chat.service.ServiceRestartReceiver_GeneratedInjector
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The server clock offset, taken from the stand-in's Date header of each answer. */
@RunWith(RobolectricTestRunner::class)
class ClockJobTest {
    @Before fun server() { StandIns.server }

    @After fun reset() = ClockSync.recordSample(0, 0)

    @Test fun serverClockOffset() {
        // An old sample an hour off is replaced by the next answer of the server, which shares this
        // machine's clock (the Date header has whole seconds).
        ClockSync.recordSample(serverTimeMs = 0, localMidpointMs = HOUR)
        val app = ApplicationProvider.getApplicationContext<PrivenoApp>()
        val receiver = ServiceRestartReceiver()
        (app.generatedComponent() as ServiceRestartReceiver_GeneratedInjector).injectServiceRestartReceiver(receiver)
        runBlocking { receiver.client.send(JSONObject().put(".command", "cmdGetSessionUser")) }
        assertNear(0)
    }

    /** The offset is the server's Date less the request's midpoint; an answer without Date leaves it. */
    @Test fun clockSyncFollowsTheDateHeader() {
        fun clientWithServerClock(offsetMs: Long?) = OkHttpClient.Builder().addInterceptor(ClockSyncInterceptor())
            .addNetworkInterceptor { chain ->
                val response = chain.proceed(chain.request())
                val shifted = response.newBuilder().removeHeader("Date")
                offsetMs?.let { shifted.header("Date", HTTP_DATE.format(response.headers.getDate("Date")!!.toInstant().plusMillis(it).atZone(ZoneOffset.UTC))) }
                shifted.build()
            }.build()
        fun fetch(client: OkHttpClient) =
            client.newCall(Request.Builder().url("${StandIns.server.baseUrl}/reforce.example/api").build()).execute().close()

        fetch(clientWithServerClock(2 * HOUR))
        assertNear(2 * HOUR)
        fetch(clientWithServerClock(null))
        assertNear(2 * HOUR)
        fetch(clientWithServerClock(-HOUR))
        assertNear(-HOUR)
    }

    private fun assertNear(offsetMs: Long) {
        val off = ClockSync.nowMillis() - System.currentTimeMillis() - offsetMs
        assertTrue("offset off by $off ms", abs(off) < 1_500)
    }

    private companion object {
        const val HOUR = 3_600_000L
        val HTTP_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
    }
}
