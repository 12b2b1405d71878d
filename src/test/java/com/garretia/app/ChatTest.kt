/*
 * Robolectric tests of the chat screen against StubServer's chat and speech routes. They cover a
 * streamed reply and its saved session, reopening it from the home list, an HTTP 400 shown as
 * error rows, drawer session switching and deleting, a search query becoming the first message,
 * and spoken replies. chat() sends through the input's editor action and waits until the reply is
 * complete in three places. rows() forces a tall layout so every message or session row exists as
 * a child view. Teardown resets ShadowMediaPlayer's static listeners so the sound test leaves
 * nothing behind.
 */
package com.garretia.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** J9, J10, J2, J3 and J11: the chat screen against the stand-in's chat and speech routes. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @Before fun start() = StubServer.start()

    @After fun reset() = ShadowMediaPlayer.resetStaticState()

    /**
     * Passes a 50 ms step to the three-argument idleUntil.
     */
    private fun idleUntil(what: String, done: () -> Boolean) = idleUntil(what, Duration.ofMillis(50), done)

    /**
     * Words are counted by splitting on single spaces. "hello there" gives You said: "hello
     * there". That is 2 words., and text without spaces counts as one word.
     */
    private fun reply(text: String) = "You said: \"$text\". That is ${text.split(" ").size} words."

    /** Types into the input and presses the keyboard's send key, then waits for the whole streamed turn. */
    private fun chat(main: MainActivity, text: String) {
        val input = main.findViewById<EditText>(R.id.messageInput)
        // onEditorAction with IME_ACTION_SEND goes through the same listener as the keyboard's
        // send key.
        input.setText(text)
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // The last character shows before the stream ends; the turn is done when the reply joins the context.
        idleUntil("reply to $text") { main.chatHistory.last().content == reply(text) && rowTexts(main).lastOrNull() == reply(text) && main.ttsJob == null }
    }

    /** The list's rows as laid out on a tall screen (drawer lists included). */
    private fun rows(list: RecyclerView): List<View> {
        // Measuring and laying out at exactly 720 × 8000 px lets the RecyclerView create a child
        // for every row that fits that height, so childCount covers the whole list in these short
        // tests.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 8000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Fails with a NullPointerException on any row that lacks a messageText view.
     */
    private fun rowTexts(main: MainActivity) =
        rows(main.chatRecyclerView).map { it.findViewById<TextView>(R.id.messageText).text.toString() }

    /**
     * single throws if no row, or more than one row, has that title.
     */
    private fun sessionRow(main: MainActivity, title: String) =
        rows(main.findViewById(R.id.drawerSessionList))
            .single { it.findViewById<TextView>(R.id.sessionTitle).text == title }

    /**
     * Collected into a set, so order and repeated titles are not compared.
     */
    private fun sessionTitles(main: MainActivity) =
        rows(main.findViewById(R.id.drawerSessionList))
            .map { it.findViewById<TextView>(R.id.sessionTitle).text.toString() }.toSet()

    @Test
    fun streamedTurnIsSavedListedAndReopenedFromTheChatList() {
        // Starting from home follows the user's path: the start button's intent must open an empty
        // chat.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        home.findViewById<View>(R.id.startNewChatButton).performClick()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.emptyChatView).visibility)

        chat(main, "hello there")
        assertEquals(listOf("hello there", reply("hello there")), rowTexts(main))
        assertEquals(View.GONE, main.findViewById<View>(R.id.emptyChatView).visibility)
        idleUntil("session saved") { sessionTitles(main) == setOf("hello there") }
        // the history that login syncs from: question before answer, though both rows share their second
        val history = runBlocking { main.chatHistoryManager.getChatHistory() }.getOrThrow()
        // The turn is stored as two history rows, in this order: the question with an empty
        // response, then the reply with an empty message.
        assertEquals(listOf("hello there" to "", "" to reply("hello there")), history.map { it.message to it.response })

        // A fresh HomeActivity lists the saved conversation, with the first message as title and
        // the reply as last message. Tapping it starts MainActivity with a group_id extra, which
        // reopens both rows.
        val list = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val row = rows(list.findViewById(R.id.conversationRecyclerView)).single()
        assertEquals("hello there", row.findViewById<TextView>(R.id.conversationTitle).text.toString())
        assertEquals(reply("hello there"), row.findViewById<TextView>(R.id.lastMessage).text.toString())
        row.performClick()
        val reopen = shadowOf(list).nextStartedActivity
        assertTrue(reopen.hasExtra("group_id"))
        val reopened = Robolectric.buildActivity(MainActivity::class.java, reopen).setup().get()
        assertEquals(listOf("hello there", reply("hello there")), rowTexts(reopened))
    }

    @Test
    fun httpErrorIsShownThroughItsHandler() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val input = main.findViewById<EditText>(R.id.messageInput)
        // Past the stand-in's context limit (2000 words) the chat server answers 400.
        val long = "好".repeat(2001)
        input.setText(long)
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // The failure adds two rows after the sent one: a debug row with the HTTP status, and a
        // row from the error handler quoting the server's message. Destructuring reads exactly
        // these three.
        idleUntil("error") { rowTexts(main).size == 3 }
        val (sent, debug, shown) = rowTexts(main)
        assertEquals(long, sent)
        assertTrue(debug, debug.startsWith("⚠ 流式API调用失败\nHTTP 400"))
        assertTrue(shown, shown.startsWith("请求错误: 400 - ") && shown.contains("maximum context length"))
    }

    @Test
    fun drawerSwitchesToAndDeletesSessions() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        chat(main, "first topic")
        main.findViewById<View>(R.id.drawerNewTopic).performClick()
        idleUntil("new topic") { rowTexts(main).isEmpty() }
        chat(main, "second topic")
        idleUntil("two sessions") { sessionTitles(main) == setOf("first topic", "second topic") }

        sessionRow(main, "first topic").performClick()
        idleUntil("switch") { rowTexts(main) == listOf("first topic", reply("first topic")) }

        // Deleting a session other than the open one leaves the two open rows in place. Deleting
        // the open one also empties the chat and shows the empty view.
        sessionRow(main, "second topic").findViewById<View>(R.id.sessionDelete).performClick()
        idleUntil("delete other") { sessionTitles(main) == setOf("first topic") }
        assertEquals(2, rowTexts(main).size)

        sessionRow(main, "first topic").findViewById<View>(R.id.sessionDelete).performClick()
        idleUntil("delete current") { sessionTitles(main).isEmpty() && rowTexts(main).isEmpty() }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.emptyChatView).visibility)
    }

    @Test
    fun searchQueryIsSentAsTheFirstMessage() {
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val input = search.findViewById<EditText>(R.id.searchInput)
        // A blank query starts nothing. A padded query is trimmed, the search activity finishes,
        // and the chat it starts shows the trimmed text as the first message with its reply.
        input.setText("   ")
        search.findViewById<View>(R.id.btnSearch).performClick()
        assertNull(shadowOf(search).nextStartedActivity)

        input.setText(" why is the sky blue ")
        search.findViewById<View>(R.id.btnSearch).performClick()
        assertTrue(search.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(search).nextStartedActivity).setup().get()
        idleUntil("answer") { rowTexts(main) == listOf("why is the sky blue", reply("why is the sky blue")) }
    }

    @Test
    fun soundOnSpeaksTheReplySegmentBySegmentAndEndsFullyShown() {
        val shownWhenPlayed = mutableListOf<String>()
        val played = mutableListOf<ShadowMediaPlayer>()
        // lateinit because the create listener, set up before the activity exists, reads main;
        // players are only created during chat, after main has been assigned.
        lateinit var main: MainActivity
        // The host's player: each clip lasts 400 ms.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        // Records each player and the message text on screen when it is created. This shows that
        // each segment is spoken as soon as it appears: the first clip starts while only the first
        // sentence is shown.
        ShadowMediaPlayer.setCreateListener { _, shadow ->
            played += shadow
            shownWhenPlayed += main.messages.last().content
        }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.soundToggleButton).performClick()
        assertTrue(main.isSoundEnabled)

        chat(main, "hello world")
        assertEquals(listOf("You said: \"hello world\".", reply("hello world")), shownWhenPlayed)
        // Once the turn is done, every player must have reached END and every tts_ file in the
        // cache must be deleted.
        assertTrue(played.all { it.state == ShadowMediaPlayer.State.END })
        assertEquals(reply("hello world"), main.messages.last().content)
        assertTrue(main.cacheDir.listFiles()!!.none { it.name.startsWith("tts_") })
    }
}
