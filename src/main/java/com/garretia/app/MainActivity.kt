/*
 * Runs the chat screen: typed or spoken input is sent to a chat model, the streamed reply is shown
 * and can be read aloud, and sessions are listed, switched and deleted from a side drawer. Two
 * parallel lists hold the conversation: messages is what the RecyclerView shows, and chatHistory
 * is the context sent to the model, which always begins with the system prompt. A streamed reply
 * accumulates in completeStreamContent. When reading aloud is on, whole sentences are cut from it
 * into ttsQueue, and a background job synthesizes and plays them while revealing the matching
 * prefix of the reply. Push-to-talk records 16 kHz mono PCM into recordedAudio on an IO coroutine,
 * then fetches a recognition token and hands the bytes on.
 */
package com.garretia.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garretia.app.adapter.MessageAdapter
import com.garretia.app.adapter.SessionAdapter
import com.garretia.app.model.ChatSession
import com.garretia.app.model.Conversation
import com.garretia.app.model.Message
import com.garretia.app.network.ApiService
import com.garretia.app.network.ChatApiService
import com.garretia.app.network.ChatRequest
import com.garretia.app.network.ChatRequestStream
import com.garretia.app.network.StreamResponse
import com.garretia.app.network.TextToSpeechRequest
import com.garretia.app.network.TextToSpeechService
import com.garretia.app.utils.ChatHistoryManager
import com.garretia.app.utils.ConversationStorage
import com.garretia.app.utils.UpdateManager
import com.garretia.app.utils.UserManager
import com.garretia.app.voice.VoiceCallActivity
import com.garretia.app.voice.VoiceRecognitionActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.sqrt
import com.garretia.app.network.Message as ChatMessage

/**
 * 聊天主界面：流式对话、侧边栏会话、朗读回复与按住说话。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Shared constants for the endpoints, the model id and prompt, context trimming, typing speed,
     * recording format and sentence splitting.
     */
    companion object {
        private const val API_BASE_URL = "https://api.example/"
        private const val ACCOUNT_API_BASE_URL = "https://chat.example/"
        private const val BAIDU_TOKEN_URL = "https://api.example/baidu-token.php"
        private const val CHAT_MODEL = "deepseek-ai/DeepSeek-V3"
        private const val SYSTEM_PROMPT = "你是一个友好、乐于助人的AI助手。"
        /**
         * Caps the non-system entries sent to the model; with 25 user/assistant entries in
         * chatHistory, requestMessages sends the system prompt plus the last 20, so 21 messages in
         * all.
         */
        private const val MAX_CONTEXT_MESSAGES = 20
        /**
         * Per-character pause used only when reading aloud is off, so a 30-character chunk takes
         * at least 300 ms to appear.
         */
        private const val STREAM_CHAR_DELAY_MS = 10L
        private const val REQUEST_RECORD_AUDIO = 1001
        /**
         * Recording rate in Hz; with 16-bit mono samples this is 32000 bytes of PCM per second in
         * recordedAudio.
         */
        private const val SAMPLE_RATE = 16000
        /**
         * Any of these characters closes a sentence for the reading queue, including the newline,
         * so each line of a reply is also read as its own segment.
         */
        private const val SENTENCE_ENDS = "。！？；!?;.\n"
    }

    val TAG = "MainActivity"
    val gson = Gson()

    lateinit var userManager: UserManager
    lateinit var apiService: ApiService
    lateinit var chatHistoryManager: ChatHistoryManager
    lateinit var chatAdapter: MessageAdapter
    lateinit var chatRecyclerView: RecyclerView
    lateinit var spectrumView: SpectrumView
    private lateinit var chatApiService: ChatApiService
    private lateinit var ttsService: TextToSpeechService
    private lateinit var sessionAdapter: SessionAdapter
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var emptyChatView: View
    private lateinit var messageInput: EditText
    private lateinit var voiceButton: TextView
    private lateinit var soundToggleButton: ImageView

    /**
     * One client with 15 s connect and 30 s read timeouts, shared by the chat and speech Retrofit
     * services and the token request; apiService is built without it.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** 界面上的消息 */
    val messages = mutableListOf<Message>()
    /** 发给模型的对话上下文，第一条是系统提示 */
    val chatHistory = mutableListOf(ChatMessage("system", SYSTEM_PROMPT))

    /** 正在流式接收的 AI 消息 */
    var currentStreamMessage: Message? = null
    /** 流式回复已收到的全部文字 */
    var completeStreamContent = ""
    /** 已提交到朗读队列的文字长度 */
    var streamCommitLength = 0
    /**
     * 0 or less means no server session exists yet; sendMessage then creates one before streaming.
     */
    var currentSessionId = 0L
    var isSoundEnabled = false
    /** 对话列表（ConversationStorage）里的 id，首次保存时确定 */
    private var currentConversationId: String? = null
    /**
     * True while a streamed reply is still arriving; processTtsQueue reads it to decide whether an
     * empty queue means reading is finished.
     */
    private var isStreaming = false

    /** 朗读队列的一段：要读的文字，以及读到它时回复应显示到的位置 */
    data class TtsQueueItem(val segmentText: String, val displayEnd: Int)

    /**
     * Concurrent because items are added on the main thread but polled and peeked from the IO
     * coroutine running processTtsQueue.
     */
    val ttsQueue = ConcurrentLinkedQueue<TtsQueueItem>()
    var ttsJob: Job? = null

    /**
     * Recorder state: audioRecord and recordingJob live from press to release of the voice button,
     * and recordedAudio collects little-endian 16-bit PCM bytes.
     */
    private var audioRecord: AudioRecord? = null
    private var recordingJob: Job? = null
    private val recordedAudio = ByteArrayOutputStream()
    /**
     * Volatile because the main thread clears it to end the read loop running on an IO thread.
     */
    @Volatile private var isRecording = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Two Retrofit instances: the account API at one base URL, and the chat and speech
        // services sharing another base URL and the timed client.
        userManager = UserManager.getInstance(this)
        apiService = Retrofit.Builder()
            .baseUrl(ACCOUNT_API_BASE_URL)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ApiService::class.java)
        val apiRetrofit = Retrofit.Builder()
            .baseUrl(API_BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        chatApiService = apiRetrofit.create(ChatApiService::class.java)
        ttsService = apiRetrofit.create(TextToSpeechService::class.java)
        chatHistoryManager = ChatHistoryManager(this)
        chatHistoryManager.setUserManager(userManager)
        // The history manager needs the user manager set before its API service is initialised, so
        // these two calls keep this order.
        chatHistoryManager.initApiService()

        drawerLayout = findViewById(R.id.drawerLayout)
        chatRecyclerView = findViewById(R.id.chatRecyclerView)
        emptyChatView = findViewById(R.id.emptyChatView)
        spectrumView = findViewById(R.id.spectrumView)
        messageInput = findViewById(R.id.messageInput)
        voiceButton = findViewById(R.id.voiceButton)
        soundToggleButton = findViewById(R.id.soundToggleButton)

        chatAdapter = MessageAdapter(messages)
        chatRecyclerView.layoutManager = LinearLayoutManager(this)
        chatRecyclerView.adapter = chatAdapter

        // The drawer list starts empty and is filled by loadSessions once the session request
        // returns.
        sessionAdapter = SessionAdapter(emptyList(), SwitchSessionHandler(this), DeleteSessionHandler(this))
        val sessionList = findViewById<RecyclerView>(R.id.drawerSessionList)
        sessionList.layoutManager = LinearLayoutManager(this)
        sessionList.adapter = sessionAdapter

        setupClickListeners()
        showCurrentUser()
        // Intent extras are handled after the views and adapters exist, because they may add
        // messages or send one straight away.
        handleIntentExtras(intent)
        updateEmptyState()
        // Runs asynchronously, so the drawer fills after onCreate has returned.
        lifecycleScope.launch { loadSessions() }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupClickListeners() {
        findViewById<View>(R.id.menuButton).setOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
        // Sends on the IME send action or an Enter key event; the event is consumed even when the
        // trimmed text is empty, which sends nothing.
        messageInput.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                val text = messageInput.text.toString().trim()
                if (text.isNotEmpty()) {
                    messageInput.setText("")
                    sendMessage(text)
                }
                true
            } else false
        }
        soundToggleButton.setOnClickListener {
            isSoundEnabled = !isSoundEnabled
            soundToggleButton.setImageResource(if (isSoundEnabled) R.drawable.ic_sound_on else R.drawable.ic_sound_off)
            Toast.makeText(this, if (isSoundEnabled) "朗读已开启" else "朗读已关闭", Toast.LENGTH_SHORT).show()
        }
        // Returning true claims the whole gesture so ACTION_UP arrives; release only stops if a
        // recording really started, which is not the case when permission was just requested.
        voiceButton.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> startRecording()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (isRecording) stopRecordingAndRecognize()
            }
            true
        }
        findViewById<View>(R.id.callButton).setOnClickListener {
            startActivity(Intent(this, VoiceCallActivity::class.java))
        }
        findViewById<View>(R.id.drawerVoice).setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.START)
            startActivity(Intent(this, VoiceRecognitionActivity::class.java))
        }
        findViewById<View>(R.id.drawerNewTopic).setOnClickListener { startNewTopic() }
        findViewById<View>(R.id.drawerNickname).setOnClickListener {
            if (userManager.isLoggedIn()) showSettingsDialog() else showLoginDialog()
        }
        findViewById<View>(R.id.settingsLink).setOnClickListener { showSettingsDialog() }
        findViewById<View>(R.id.drawerAbout).setOnClickListener { showAboutDialog() }
    }

    /** group_id 打开已保存的对话；start_new_chat 开一个新会话；initial_message 作为第一条消息发送；open_settings 打开设置 */
    private fun handleIntentExtras(intent: Intent) {
        // A saved conversation is restored into both lists, so the model gets its earlier turns as
        // context and the session id is taken from the last saved message.
        val groupId = intent.getStringExtra("group_id")
        if (groupId != null) {
            val saved = ConversationStorage(this).getMessages(groupId)
            currentConversationId = groupId
            currentSessionId = saved.lastOrNull()?.sessionId ?: 0L
            messages.addAll(saved)
            saved.forEach { chatHistory.add(ChatMessage(if (it.isUser) "user" else "assistant", it.content)) }
            chatAdapter.notifyDataSetChanged()
            if (messages.isNotEmpty()) chatRecyclerView.scrollToPosition(messages.size - 1)
        }
        // Extras are checked in order: saved conversation, new chat, initial message, settings;
        // more than one can apply to the same intent.
        if (intent.getBooleanExtra("start_new_chat", false)) {
            startNewTopic()
        }
        intent.getStringExtra("initial_message")?.trim()?.takeIf { it.isNotEmpty() }?.let { sendMessage(it) }
        if (intent.getBooleanExtra("open_settings", false)) {
            showSettingsDialog()
        }
    }

    // ==================== 消息列表 ====================

    fun addMessage(content: String, isUser: Boolean) {
        // New messages are tagged with the current session id, which stays 0 until sendMessage has
        // created a session.
        messages.add(Message(content, isUser, sessionId = currentSessionId))
        chatAdapter.notifyItemInserted(messages.size - 1)
        chatRecyclerView.scrollToPosition(messages.size - 1)
        updateEmptyState()
    }

    fun addErrorDebugMessage(title: String, detail: String) {
        Log.e(TAG, "$title: $detail")
        addMessage("⚠ $title\n$detail", false)
    }

    /** 去掉还没有内容的流式占位消息，换成带错误信息的回复 */
    fun addEmptyMessageWithError(error: String) {
        // The placeholder is removed only while still empty, so a reply that already shows text
        // keeps it and the error follows as a separate message.
        removeEmptyStreamMessage()
        addMessage(error, false)
    }

    fun removeEmptyStreamMessage() {
        currentStreamMessage?.let { message ->
            val position = messages.indexOf(message)
            if (message.content.isEmpty() && position != -1) {
                messages.removeAt(position)
                chatAdapter.notifyItemRemoved(position)
            }
        }
        // Cleared even when the message had content, which ends any further stream updates to it.
        currentStreamMessage = null
        updateEmptyState()
    }

    fun updateEmptyState() {
        emptyChatView.visibility = if (messages.isEmpty()) View.VISIBLE else View.GONE
        chatRecyclerView.visibility = if (messages.isEmpty()) View.GONE else View.VISIBLE
    }

    /** 显示流式回复的一段前缀；滚动延后到列表刷新之后 */
    fun updateStreamMessageWithDelay(displayText: String) {
        // Does nothing once currentStreamMessage has been cleared, for example after resetChat or
        // an error.
        currentStreamMessage?.let { message ->
            message.content = displayText
            val position = messages.indexOf(message)
            if (position != -1) {
                chatAdapter.notifyItemChanged(position)
                // Posting defers the scroll until the RecyclerView has processed the change
                // notification.
                chatRecyclerView.post { chatRecyclerView.scrollToPosition(position) }
            }
        }
    }

    // ==================== 流式对话 ====================

    private fun sendMessage(userInput: String) {
        // Reading of the previous reply stops first, and its full text is shown if it was still
        // being revealed.
        stopTts()
        addMessage(userInput, true)
        chatHistory.add(ChatMessage("user", userInput))
        completeStreamContent = ""
        streamCommitLength = 0
        isStreaming = true
        // An empty assistant message acts as the placeholder that stream updates fill;
        // removeEmptyStreamMessage drops it if nothing arrives.
        val streamMessage = Message("", false, sessionId = currentSessionId)
        currentStreamMessage = streamMessage
        messages.add(streamMessage)
        chatAdapter.notifyItemInserted(messages.size - 1)

        lifecycleScope.launch {
            // The session is created lazily on the first send, and every message already shown is
            // retagged with the new id so later saves carry it.
            if (currentSessionId <= 0) {
                chatHistoryManager.createSession().onSuccess { id ->
                    currentSessionId = id
                    streamMessage.sessionId = id
                    messages.forEach { it.sessionId = id }
                    if (currentConversationId == null) currentConversationId = id.toString()
                }
                loadSessions()
            }
            streamChat(userInput)
        }
    }

    private suspend fun streamChat(userInput: String) {
        try {
            // Same sampling parameters as the one-shot request in sendVoiceMessageToAI, with
            // streaming switched on.
            val request = ChatRequestStream(CHAT_MODEL, requestMessages(), 2048, 0.7, 0.7, 50, 0.5, 1, stream = true)
            val response = chatApiService.getChatCompletionStream(request)
            // isStreaming is cleared before every handler, so an empty reading queue is treated as
            // final from then on.
            if (!response.isSuccessful) {
                val errorBodyString = withContext(Dispatchers.IO) { response.errorBody()?.string() ?: "" }
                val errorMessage = "HTTP ${response.code()} ${response.message()}: $errorBodyString"
                isStreaming = false
                handleStreamError(errorMessage, response, errorBodyString)
                return
            }
            val body = response.body()
            if (body == null) {
                isStreaming = false
                handleStreamEmptyBody()
                return
            }
            try {
                withContext(Dispatchers.IO) {
                    body.use { readStream(it.charStream().buffered()) }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so closing the screen stops the coroutine without being
                // reported as a stream error.
                if (e is CancellationException) throw e
                Log.e(TAG, "处理流式响应异常", e)
                isStreaming = false
                addStreamErrorMessage(e)
                return
            }
            // Reached only after the whole stream was read without error; finishStreamResponse
            // runs with streaming already marked as over.
            isStreaming = false
            finishStreamResponse(userInput)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "流式API调用异常", e)
            isStreaming = false
            handleStreamApiError(e)
        }
    }

    /** 发给模型的上下文：系统提示始终保留，其余只带最近的若干条 */
    private fun requestMessages(): List<ChatMessage> =
        chatHistory.filter(SystemMessageFilter) + chatHistory.filterNot(SystemMessageFilter).takeLast(MAX_CONTEXT_MESSAGES)

    /** 逐行读取 SSE：每个 "data:" 行是一个 StreamResponse，"[DONE]" 结束 */
    private suspend fun readStream(reader: java.io.BufferedReader) {
        // Reads until end of stream or a [DONE] line; lines without the data: prefix, such as
        // blank separators, are skipped.
        while (true) {
            val line = reader.readLine() ?: break
            if (!line.startsWith("data:")) continue
            // For the line "data: {…}", substring(5) drops the prefix and trim removes the space
            // after it.
            val data = line.substring(5).trim()
            if (data == "[DONE]") break
            if (data.isEmpty()) continue
            val chunk = gson.fromJson(data, StreamResponse::class.java)
            // An error object inside a chunk aborts the stream through the exception path in
            // streamChat.
            chunk.error?.let { throw IllegalStateException(it.message) }
            val choice = chunk.choices?.firstOrNull()
            // Text is taken from the first field present: choice delta, choice message, then
            // top-level content, text or message.
            val text = choice?.delta?.content ?: choice?.message?.content
                ?: chunk.content ?: chunk.text ?: chunk.message?.content
            if (text.isNullOrEmpty()) continue
            // The running total is updated on the main thread, where commitSentencesToTts and the
            // display also run.
            withContext(Dispatchers.Main) {
                completeStreamContent += text
                if (isSoundEnabled) commitSentencesToTts()
            }
            // With reading on, display is driven by the reading queue; otherwise each character of
            // the chunk is revealed with a 10 ms pause.
            if (!isSoundEnabled) {
                for (i in text.indices) {
                    withContext(Dispatchers.Main) { showGeneratedTextPrefix(text, i) }
                    delay(STREAM_CHAR_DELAY_MS)
                }
            }
        }
    }

    // ==================== 对话保存与会话 ====================

    fun saveCurrentConversation() {
        // Nothing is saved until there is at least one user message, which also keeps
        // toSave.last() below from failing.
        val firstUserMessage = messages.firstOrNull { it.isUser } ?: return
        // The id is kept once chosen: an existing conversation id, else the session id, else the
        // current time in milliseconds.
        val id = currentConversationId
            ?: (if (currentSessionId > 0) currentSessionId.toString() else System.currentTimeMillis().toString())
        currentConversationId = id
        // 朗读时回复是边读边显示的，保存完整内容
        val toSave = messages.map { if (it === currentStreamMessage) it.copy(content = completeStreamContent) else it }
        val conversation = Conversation(
            id = id,
            title = firstUserMessage.content.take(20),
            lastMessage = toSave.last().content,
            lastTime = System.currentTimeMillis(),
            isNew = false
        )
        ConversationStorage(this).save(conversation, toSave)
    }

    /**
     * Failures only log, so the drawer keeps its previous list.
     */
    suspend fun loadSessions() {
        chatHistoryManager.getSessions()
            .onSuccess { sessionAdapter.updateData(it) }
            .onFailure { Log.e(TAG, "加载会话列表失败", it) }
    }

    suspend fun switchToSession(session: ChatSession) {
        // On failure a toast is shown and the current chat is left untouched, because resetChat
        // runs only after the messages loaded.
        val result = chatHistoryManager.getSessionMessages(session.id)
        val chatMessages = result.getOrElse {
            Toast.makeText(this, "加载会话失败: ${it.message}", Toast.LENGTH_SHORT).show()
            return
        }
        // Each stored item can yield up to two entries, a user turn and an assistant turn, and
        // empty sides are skipped in both lists.
        resetChat(session.id)
        for (item in chatMessages) {
            if (item.message.isNotEmpty()) {
                messages.add(Message(item.message, true, sessionId = session.id))
                chatHistory.add(ChatMessage("user", item.message))
            }
            if (item.response.isNotEmpty()) {
                messages.add(Message(item.response, false, sessionId = session.id))
                chatHistory.add(ChatMessage("assistant", item.response))
            }
        }
        drawerLayout.closeDrawer(GravityCompat.START)
        scrollChatAfterSessionSwitch()
    }

    suspend fun deleteSession(session: ChatSession) {
        chatHistoryManager.deleteSession(session.id).onFailure {
            Toast.makeText(this, "删除会话失败: ${it.message}", Toast.LENGTH_SHORT).show()
            return
        }
        // 删除的是当前会话时，界面回到空白新对话
        if (session.id == currentSessionId) {
            // Deleting the open session clears the screen first; deleting another session only
            // refreshes the list.
            resetChat(0L)
            CreateNewSessionAction(this).run()
        }
        loadSessions()
    }

    private fun startNewTopic() {
        lifecycleScope.launch {
            // If session creation fails the chat resets to id 0, and the next send tries to create
            // a session again.
            val newId = chatHistoryManager.createSession().getOrDefault(0L)
            resetChat(newId)
            CreateNewSessionAction(this@MainActivity).run()
            loadSessions()
            drawerLayout.closeDrawer(GravityCompat.START)
        }
    }

    /** 清空界面与上下文，转到给定会话（0 表示还没有会话） */
    private fun resetChat(sessionId: Long) {
        // Reading stops before the lists are cleared, so no queued segment refers to the old
        // reply.
        stopTts()
        currentSessionId = sessionId
        currentConversationId = if (sessionId > 0) sessionId.toString() else null
        currentStreamMessage = null
        messages.clear()
        // Only the entries matching SystemMessageFilter stay, so the system prompt survives every
        // reset.
        chatHistory.removeAll { !SystemMessageFilter(it) }
    }

    // ==================== 朗读 ====================

    /** 把已收到、还没提交的整句逐句放进朗读队列 */
    private fun commitSentencesToTts() {
        // Each pass cuts from streamCommitLength up to and including the next sentence end; e.g.
        // with "你好。今天" and length 0, "你好。" is queued, the length becomes 3, and "今天" waits for
        // more text.
        while (true) {
            val pending = completeStreamContent.substring(streamCommitLength)
            val end = pending.indexOfFirst { it in SENTENCE_ENDS }
            if (end < 0) break
            enqueueTtsSegment(pending.substring(0, end + 1))
        }
        startTtsIfIdle()
    }

    private fun enqueueTtsSegment(segment: String) {
        // The commit length advances even for blank segments, so a bare newline is skipped rather
        // than matched again forever.
        streamCommitLength += segment.length
        // displayEnd is the reply length at the end of this segment; the reply is revealed up to
        // there when the segment is reached.
        if (segment.isNotBlank()) ttsQueue.add(TtsQueueItem(segment, streamCommitLength))
    }

    private fun startTtsIfIdle() {
        // Starts a reader only when there is work and no live job; ttsJob is cleared on the main
        // thread when the queue empties, so a later sentence starts a new job.
        if (ttsQueue.isNotEmpty() && (ttsJob == null || !ttsJob!!.isActive)) {
            // Runs in its own scope rather than lifecycleScope, so onDestroy and stopTts cancel it
            // explicitly.
            ttsJob = CoroutineScope(Dispatchers.IO).launch { processTtsQueue() }
        }
    }

    /** 流结束时把最后不成句的文字也提交 */
    fun flushRemainingToTts() {
        // Queues whatever follows the last sentence end, such as a closing phrase without
        // punctuation.
        if (streamCommitLength < completeStreamContent.length) {
            enqueueTtsSegment(completeStreamContent.substring(streamCommitLength))
        }
    }

    private fun stopTts() {
        // Cancelling interrupts a playback in progress through its cancellation handler, which
        // releases the player and deletes the file.
        ttsJob?.cancel()
        ttsJob = null
        ttsQueue.clear()
        // 上一条回复没读完时直接显示全文
        if (isSoundEnabled && completeStreamContent.isNotEmpty()) updateTtsDisplay(completeStreamContent)
    }

    suspend fun processTtsQueue() {
        // Holders that let processTtsPreSynth pass back audio already synthesized for the next
        // segment.
        val preSynthAudio = Ref.ObjectRef<ByteArray?>()
        val preSynthText = Ref.ObjectRef<String?>()
        while (true) {
            // 取队列与判断结束都在主线程，和入队、启动任务的判断不会交错
            val item = withContext(Dispatchers.Main) {
                // Polling and the end-of-queue check run on the main thread, where items are
                // enqueued and startTtsIfIdle runs, so no segment is left without a running job.
                ttsQueue.poll().also {
                    // On an empty queue the job marks itself finished; if the stream is over the
                    // full reply is shown, otherwise more sentences may still arrive.
                    if (it == null) {
                        ttsJob = null
                        if (!isStreaming) updateTtsDisplay(completeStreamContent)
                    }
                }
            } ?: break

            // Pre-synthesized audio is reused only when it was made for exactly this segment text;
            // otherwise the segment is synthesized now.
            val audio = if (preSynthAudio.element != null && preSynthText.element == item.segmentText) {
                preSynthAudio.element
            } else {
                synthesizeOneSegment(item.segmentText.trim())
            }
            // The holders are cleared after each item so stale audio is never matched to a later
            // segment.
            preSynthAudio.element = null
            preSynthText.element = null

            withContext(Dispatchers.Main) {
                // The end is capped at the current reply length so substring stays in range.
                updateTtsDisplay(completeStreamContent.substring(0, item.displayEnd.coerceAtMost(completeStreamContent.length)))
            }
            // A failed synthesis still reveals the text and moves on to the next segment without
            // sound.
            if (audio == null) continue

            // Peeked, not polled: the next item stays queued and is taken at the top of the next
            // loop, where the holders are checked.
            val next = ttsQueue.peek()
            if (next != null) {
                // When another segment is waiting, this audio goes to processTtsPreSynth together
                // with that segment and the holders.
                processTtsPreSynth(audio, preSynthAudio, preSynthText, next)
            } else {
                // The last queued segment is simply played, and the loop waits until playback
                // ends.
                playAudioBytesAndWait(audio)
            }
        }
    }

    /**
     * Returns null on an HTTP error or an exception, which the queue treats as a segment without
     * audio.
     */
    suspend fun synthesizeOneSegment(text: String): ByteArray? = withContext(Dispatchers.IO) {
        try {
            val response = ttsService.synthesizeSpeech(TextToSpeechRequest(input = text))
            if (response.isSuccessful) {
                // use closes the response body once its bytes are read.
                response.body()?.use { it.bytes() }
            } else {
                Log.e(TAG, "TTS合成失败: ${response.code()} ${response.errorBody()?.string()}")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "TTS合成异常", e)
            null
        }
    }

    /** 写入临时文件并用 MediaPlayer 播放，播完（或出错）才返回 */
    suspend fun playAudioBytesAndWait(audioBytes: ByteArray) {
        // The audio is written to a temporary mp3 in the cache directory because MediaPlayer is
        // given a file path.
        val tempFile = withContext(Dispatchers.IO) {
            File.createTempFile("tts_", ".mp3", cacheDir).apply { writeBytes(audioBytes) }
        }
        withContext(Dispatchers.Main) {
            // Suspends until the completion or error listener resumes the continuation, so
            // segments play one after another.
            suspendCancellableCoroutine<Unit> { cont ->
                val player = MediaPlayer()
                try {
                    player.setDataSource(tempFile.absolutePath)
                    player.setOnCompletionListener(PlayCompletionListener(tempFile, cont))
                    player.setOnErrorListener(MainActivityPlayAudioErrorListener(this@MainActivity, tempFile, cont))
                    player.prepare()
                    player.start()
                    // Registered only after playback started, so an early failure is cleaned up by
                    // the catch block instead.
                    cont.invokeOnCancellation { player.release(); tempFile.delete() }
                } catch (e: Exception) {
                    Log.e(TAG, "TTS播放异常", e)
                    player.release()
                    tempFile.delete()
                    // A setup failure resumes normally so the queue goes on to the next segment.
                    cont.resumeWith(Result.success(Unit))
                }
            }
        }
    }

    // ==================== 语音输入 ====================

    private fun startRecording() {
        // Without permission the request is shown and nothing records; the user has to press again
        // after granting.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
            return
        }
        try {
            // At least 3200 bytes; at that size the read buffer holds 1600 samples, or 100 ms of
            // audio at 16 kHz.
            val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                .coerceAtLeast(3200)
            val record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
            record.startRecording()
            audioRecord = record
            recordedAudio.reset()
            isRecording = true
            voiceButton.text = "松开 发送"
            voiceButton.setBackgroundResource(R.drawable.voice_pill_recording)
            spectrumView.visibility = View.VISIBLE
            // The read loop runs on IO until isRecording is cleared or the job is cancelled;
            // recordedAudio is only read after this job has finished.
            recordingJob = lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val buffer = ShortArray(bufferSize / 2)
                    // A negative read count is an AudioRecord error code and ends recording
                    // through the catch below.
                    while (isActive && isRecording) {
                        val read = record.read(buffer, 0, buffer.size)
                        if (read < 0) throw IllegalStateException("AudioRecord读取失败: $read")
                        if (read == 0) continue
                        var sum = 0.0
                        for (i in 0 until read) {
                            val s = buffer[i].toInt()
                            // Each sample is written low byte first, giving little-endian 16-bit
                            // PCM.
                            recordedAudio.write(s and 0xFF)
                            recordedAudio.write((s shr 8) and 0xFF)
                            sum += s.toDouble() * s
                        }
                        // Root mean square of the block; e.g. samples 3 and -4 give sqrt((9+16)/2)
                        // ≈ 3.54, which drives the level display.
                        val rms = sqrt(sum / read)
                        withContext(Dispatchers.Main) { updateSpectrumRms(rms) }
                    }
                } catch (e: Exception) {
                    // Errors inside the loop reset the recorder and button on the main thread,
                    // where the views may be touched.
                    withContext(Dispatchers.Main) {
                        isRecording = false
                        releaseRecorder()
                        reportRecordingError(e)
                        restoreVoiceButton()
                    }
                }
            }
        } catch (e: Exception) {
            // Covers failures while creating or starting AudioRecord before the read loop exists.
            isRecording = false
            releaseRecorder()
            reportRecordingError(e)
            restoreVoiceButton()
        }
    }

    private fun releaseRecorder() {
        audioRecord?.let {
            // stop can throw if recording never started, so it is guarded while release still
            // always runs.
            try { it.stop() } catch (e: Exception) { Log.w(TAG, "停止录音异常", e) }
            it.release()
        }
        audioRecord = null
    }

    private fun stopRecordingAndRecognize() {
        // Clearing the flag ends the read loop; the button stays disabled until recognition
        // finishes or fails.
        isRecording = false
        voiceButton.text = "识别中…"
        voiceButton.setBackgroundResource(R.drawable.voice_pill_processing)
        voiceButton.isEnabled = false
        spectrumView.visibility = View.GONE
        lifecycleScope.launch {
            // Waiting for the loop to finish means the recorder is released and the bytes read
            // only after the last write.
            recordingJob?.join()
            releaseRecorder()
            val audioData = recordedAudio.toByteArray()
            // A press with no captured samples sends nothing and just restores the button.
            if (audioData.isEmpty()) {
                restoreVoiceButton()
                return@launch
            }
            // The callback runs on the main thread; recognition is sent from an IO coroutine only
            // when a token came back.
            fetchBaiduToken { token, error ->
                if (token != null) {
                    lifecycleScope.launch(Dispatchers.IO) { sendAudioToBaiduApi(audioData, token) }
                } else {
                    restoreVoiceButton()
                    Toast.makeText(this@MainActivity, "获取语音识别Token失败: $error", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** 取语音识别 token；结果在主线程以 (token, null) 或 (null, error) 交给 callback */
    private fun fetchBaiduToken(callback: (String?, String?) -> Unit) {
        // Every outcome is handed to the callback: a network failure, a token, an error field from
        // the reply, or a parse failure.
        lifecycleScope.launch {
            val body = try {
                withContext(Dispatchers.IO) {
                    okHttpClient.newCall(Request.Builder().url(BAIDU_TOKEN_URL).get().build()).execute()
                        .use { it.body?.string() ?: "" }
                }
            } catch (e: Exception) {
                Log.e(TAG, "获取Token异常", e)
                ReportTokenFetchError(this@MainActivity, e.message ?: "未知错误", callback).run()
                return@launch
            }
            try {
                val json = gson.fromJson(body, JsonObject::class.java)
                // A reply containing access_token is treated as success regardless of its other
                // fields.
                if (json.has("access_token")) {
                    DeliverTokenResult(callback, json.get("access_token").asString).run()
                } else {
                    // The error text is error_description, then error, then the raw body when
                    // neither field is present.
                    val error = json.get("error_description")?.asString ?: json.get("error")?.asString ?: body
                    ReportErrorToCallback(callback, error).run()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Token解析异常: $body", e)
                ReportTokenParseError(this@MainActivity, e.message ?: body, callback).run()
            }
        }
    }

    /**
     * Returns the voice button to its idle state after recording, recognition or an error.
     */
    fun restoreVoiceButton() {
        voiceButton.isEnabled = true
        voiceButton.text = "按住说话"
        voiceButton.setBackgroundResource(R.drawable.voice_pill_background)
        spectrumView.visibility = View.GONE
    }

    /** 识别出的文字一次性（非流式）发给 AI，等待时显示一条占位消息 */
    fun sendVoiceMessageToAI(text: String) {
        addMessage(text, true)
        chatHistory.add(ChatMessage("user", text))
        // A fixed placeholder reply shows while the one-shot request is pending;
        // handleChatResponse or handleChatFailure receive it.
        val loadingMessage = Message("正在思考…", false, sessionId = currentSessionId)
        messages.add(loadingMessage)
        chatAdapter.notifyItemInserted(messages.size - 1)
        chatRecyclerView.scrollToPosition(messages.size - 1)
        lifecycleScope.launch {
            try {
                val response = chatApiService.getChatCompletion(
                    ChatRequest(CHAT_MODEL, requestMessages(), 2048, 0.7, 0.7, 50, 0.5, 1)
                )
                // The assistant reply is added to the context before the screen is updated, and
                // only when the response contains content.
                response.body()?.choices?.firstOrNull()?.message?.content?.let {
                    chatHistory.add(ChatMessage("assistant", it))
                }
                handleChatResponse(loadingMessage, response)
            } catch (e: Exception) {
                Log.e(TAG, "API调用异常", e)
                handleChatFailure(loadingMessage, e)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_RECORD_AUDIO -> {
                // Only a toast is shown; recording is not started automatically after permission
                // is granted.
                val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                Toast.makeText(this, if (granted) "已获得录音权限，请按住说话" else "需要录音权限才能语音输入", Toast.LENGTH_SHORT).show()
            }
            // Notification permission results are forwarded to the update manager.
            UpdateManager.NOTIFICATION_PERMISSION_REQUEST_CODE ->
                UpdateManager.getInstance(this).handleNotificationPermissionResult(grantResults)
        }
    }

    override fun onDestroy() {
        isRecording = false
        releaseRecorder()
        // The reading job runs outside lifecycleScope, so it is cancelled here explicitly;
        // recording is stopped and released first.
        ttsJob?.cancel()
        super.onDestroy()
    }
}
