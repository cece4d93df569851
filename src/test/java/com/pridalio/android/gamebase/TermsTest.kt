/*
 * Tests the terms flow: showing the terms page, querying and updating agreements on the server,
 * and sending an agreement made while logged out once a user logs in. agreeInTermsView opens the
 * terms popup and then sends it the close redirect with a Base64 queryterms payload. login ties
 * the later query and update calls to a user through the session string it is given. Between a
 * logged-out agreement and the next login, the agreement lives in the activity's shared
 * preferences under terms_update_payload and terms_sequence.
 */
package com.pridalio.android.gamebase

import android.content.Context
import android.util.Base64
import android.view.View
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer
import com.pridalio.android.gamebase.terms.data.GamebaseQueryTermsResult
import com.pridalio.android.gamebase.terms.data.GamebaseTermsContent
import com.pridalio.android.gamebase.terms.data.GamebaseUpdateTermsConfiguration
import com.pridalio.android.gamebase.terms.listener.TermsEventListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.GamebaseStubServer

class TermsTest : GamebaseTestBase() {
    /**
     * The preference file whose terms keys the tests check after agreeing and after logging in.
     */
    private val preferences get() = activity.getSharedPreferences("com.pridalio.android.gamebase.preferences", Context.MODE_PRIVATE)

    /** Shows the terms view, runs whileShown, and makes its page agree, as the terms page's close redirect does. */
    private fun agreeInTermsView(termsSeq: Int, showTermsFlag: Boolean = false, whileShown: () -> Unit = {}): CallbackResult<GamebaseDataContainer> {
        val result = CallbackResult<GamebaseDataContainer>()
        Gamebase.Terms.showTermsView(activity) { data, error -> result.deliver(data, error) }
        awaitMain { webViews().isNotEmpty() }
        whileShown()
        // Content 71 is agreed and 72 is not; it is encoded URL-safe, without padding or line
        // wraps, so the value can sit in a query parameter as it is.
        val queryTerms = """{"contents":[{"termsContentSeq":71,"agreed":true},{"termsContentSeq":72,"agreed":false}]}"""
        val encoded = Base64.encodeToString(queryTerms.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // The redirect carries agreepush, showtermsflag, termsseq, termsversion and queryterms;
        // the callback data shown below holds only agreePush.
        navigate("gamebase://termsclose?agreepush=true&showtermsflag=$showTermsFlag&termsseq=$termsSeq&termsversion=1.0&queryterms=$encoded")
        awaitMain { result.calls > 0 }
        return result
    }

    private fun query(): GamebaseQueryTermsResult = awaitData { Gamebase.Terms.queryTerms(it) }.data!!

    private fun update(termsSeq: Int, vararg contents: GamebaseTermsContent) =
        awaitCallback { Gamebase.Terms.updateTerms(GamebaseUpdateTermsConfiguration(termsSeq, "1.0", contents.toList()), it) }

    @Test
    fun showTermsViewSavesTheAgreementAndCloses() {
        initialize()
        Gamebase.Terms.showTermsView(activity, null)
        awaitMain { webViews().isNotEmpty() }
        // The terms page opens on the launching data's termsUrl, with the navigation bar
        // invisible.
        assertEquals("https://terms.gamebase.invalid/terms", shadowOf(webViews().last()).lastLoadedUrl)
        assertEquals(View.INVISIBLE, (webViews().last().parent as View).findViewById<View>(R.id.navigation_bar).visibility)
        Gamebase.WebView.closeWebView(activity)
        awaitMain { webViews().isEmpty() }

        val result = agreeInTermsView(7)

        assertEquals("""{"agreePush":"true"}""", result.data!!.jsonString)
        awaitMain { webViews().isEmpty() }
        // Once the agreement is saved, showTermsView returns {} without opening a popup.
        val again = awaitData { Gamebase.Terms.showTermsView(activity, it) }
        assertEquals("{}", again.data!!.jsonString)
        assertTrue(webViews().isEmpty())
    }

    @Test
    fun theTermsViewClosesAfterOtherPopupsClosedThemselves() {
        initialize()
        val closeButton = { (webViews().last().parent as View).findViewById<View>(R.id.close_button) }

        // With showTermsFlag true, the terms view stays under a linked web view and an image
        // notice; each close button removes only the newest popup, so the count goes from 3 to 2
        // to 1 before the terms page agrees.
        val result = agreeInTermsView(7, showTermsFlag = true) {
            navigate("gamebase://showwebview?link=https%3A%2F%2Fterms.gamebase.invalid%2Ffull-text")
            awaitMain { webViews().size == 2 }
            // Null callbacks are accepted here.
            Gamebase.ImageNotice.showImageNotices(activity, null, null, null)
            awaitMain { webViews().size == 3 }
            closeButton().performClick()
            awaitMain { webViews().size == 2 }
            closeButton().performClick()
            awaitMain { webViews().size == 1 }
        }

        assertEquals("""{"agreePush":"true"}""", result.data!!.jsonString)
        awaitMain { webViews().isEmpty() }
        Gamebase.Terms.showTermsView(activity, null)
        awaitMain { webViews().isNotEmpty() }
    }

    @Test
    fun showTermsViewErrors() {
        // Without termsUrl in the launching data, showTermsView fails with 2001; putting it back
        // and initializing again lets the view open.
        server.launching.getJSONObject("termsService").remove("termsUrl")
        initialize()
        assertEquals(2001, awaitData { Gamebase.Terms.showTermsView(activity, it) }.error!!.code)

        server.launching.getJSONObject("termsService").put("termsUrl", "https://terms.gamebase.invalid/terms")
        initialize()
        // A second showTermsView while the first one is still open gets 6925, and a null activity
        // gets 3.
        Gamebase.Terms.showTermsView(activity, null)
        assertEquals(6925, awaitData { Gamebase.Terms.showTermsView(activity, it) }.error!!.code)
        assertEquals(3, awaitData { Gamebase.Terms.showTermsView(null, it) }.error!!.code)
    }

    @Test
    fun queryTermsReturnsTheUsersTerms() {
        initialize()
        login("query-session")

        val terms = query()

        assertEquals(7, terms.termsSeq)
        assertEquals("1.0", terms.termsVersion)
        // The user of query-session has agreed to nothing yet: sequence 7, version 1.0, contents
        // 71 and 72, both not agreed.
        assertEquals(listOf(71, 72), terms.contents!!.map { it.termsContentSeq })
        assertFalse(terms.contents!!.any { it.agreed })
    }

    @Test
    fun updateTermsStoresTheAgreementsOnTheServer() {
        initialize()
        login("update-session")

        // A null error means the server stored both agreements, as the next query confirms.
        assertNull(update(7, GamebaseTermsContent(71, true), GamebaseTermsContent(72, false)))

        assertEquals(listOf(true, false), query().contents!!.map { it.agreed })
    }

    @Test
    fun updateTermsErrors() {
        initialize()
        login("update-errors-session")

        // An unknown termsSeq gets the server's UNKNOWN_TERMS code.
        assertEquals(GamebaseStubServer.UNKNOWN_TERMS, update(99, GamebaseTermsContent(71, true))!!.code)
        val first = CallbackResult<Unit>()
        // Started without waiting, so the next update runs while this one is still pending and is
        // refused with 6924; this one still succeeds.
        Gamebase.Terms.updateTerms(GamebaseUpdateTermsConfiguration(7, "1.0", listOf(GamebaseTermsContent(71, true)))) { first.deliver(null, it) }
        assertEquals(6924, update(7, GamebaseTermsContent(71, true))!!.code)
        awaitMain { first.calls > 0 }
        assertNull(first.error)
        // An empty content list or a negative termsSeq gives code 3.
        assertEquals(3, update(7)!!.code)
        assertEquals(3, awaitCallback { Gamebase.Terms.updateTerms(GamebaseUpdateTermsConfiguration(-1, "1.0", listOf(GamebaseTermsContent(71, true))), it) }!!.code)
    }

    @Test
    fun anAgreementMadeLoggedOutIsSentAfterLogin() {
        initialize()
        assertNull(agreeInTermsView(7).error)
        // While logged out, the agreement is saved under terms_update_payload, and the saved
        // string holds no termsContentSeq.
        val stored = preferences.getString("terms_update_payload", null)!!
        assertFalse(stored.contains("termsContentSeq"))

        initialize()
        login("saved-session")
        // Login sends the saved agreement and removes the key; the query afterward shows the
        // agreements from the encoded queryterms.
        awaitMain { !preferences.contains("terms_update_payload") }

        assertEquals(listOf(true, false), query().contents!!.map { it.agreed })
    }

    @Test
    fun aSavedUpdateThatFailsAfterLoginIsDroppedAndReported() {
        initialize()
        // 99 is a terms sequence the server doesn't know, so the saved update fails once the user
        // logs in.
        agreeInTermsView(99)
        initialize()
        val failures = mutableListOf<Pair<Int, GamebaseException>>()
        Gamebase.Terms.addListener(object : TermsEventListener {
            override fun onTermsUpdateFailed(termsSeq: Int, termsVersion: String, payload: JSONObject, error: GamebaseException) {
                failures += termsSeq to error
            }
        })

        login("failing-session")
        awaitMain { failures.isNotEmpty() }

        assertEquals(99, failures.single().first)
        assertEquals(GamebaseStubServer.UNKNOWN_TERMS, failures.single().second.code)
        // Both keys are removed even though sending failed, so the failed update is not sent
        // again.
        assertFalse(preferences.contains("terms_update_payload"))
        assertFalse(preferences.contains("terms_sequence"))
    }
}
