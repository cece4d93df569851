/*
 * Checks the image-notice popup against the server's notice data: each test initializes, shows the
 * notices, then drives the popup through its web view client or its close button. Close results
 * gather in closes and tapped scheme URIs in events for the whole test, so a later wait compares
 * call counts against the earlier ones.
 */
package com.pridalio.android.gamebase

import android.os.Looper
import android.view.View
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ImageNoticeTest : GamebaseTestBase() {
    private val closes = CallbackResult<Unit>()
    private val events = mutableListOf<String>()

    /**
     * Passes null as the second argument; the close callback keeps only the error, and the event
     * callback appends the uri, which !! turns into a failure if it is null.
     */
    private fun showImageNotices() =
        Gamebase.ImageNotice.showImageNotices(activity, null, { closes.deliver(null, it) }) { uri, _ -> events += uri!! }

    @Test
    fun showImageNoticesShowsThePagesAndReportsTapsAndTheClose() {
        initialize()
        showImageNotices()
        awaitMain { webViews().isNotEmpty() }

        val html = shadowOf(webViews().last()).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("https://notice.gamebase.invalid/event.png"))
        assertTrue(html.contains("https://notice.gamebase.invalid/sale.png"))
        // The tap goes through the popup's web view client, which hands the custom scheme URI to
        // the event callback.
        navigate("mygame://sale")
        awaitMain { events.isNotEmpty() }
        assertEquals(listOf("mygame://sale"), events)

        (webViews().last().parent as View).findViewById<View>(R.id.close_button).performClick()
        awaitMain { closes.calls > 0 }
        // Idles once more after the first close, so a second close callback would show up as calls
        // of 2.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, closes.calls)
        assertNull(closes.error)
        assertTrue(webViews().isEmpty())
    }

    @Test
    fun nothingToShowOrAServerFailureClosesWithoutAPopup() {
        server.imageNotices.put("pageList", JSONArray())
        initialize()
        showImageNotices()
        awaitMain { closes.calls > 0 }
        assertNull(closes.error)

        // Stopping the server makes the next notice request fail, so this close must carry an
        // error; since closes counts across both shows, the wait is for calls > 1.
        server.stop(1000)
        showImageNotices()
        awaitMain { closes.calls > 1 }
        assertNotNull(closes.error)
        assertTrue(webViews().isEmpty())
    }

    @Test
    fun closeImageNoticesClosesThePopup() {
        initialize()
        showImageNotices()
        awaitMain { webViews().isNotEmpty() }

        Gamebase.ImageNotice.closeImageNotices(activity)

        awaitMain { closes.calls > 0 }
        assertNull(closes.error)
        assertTrue(webViews().isEmpty())
    }
}
