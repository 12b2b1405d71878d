/*
 * Drives the create tab of HomeActivity under Robolectric while generation, upload and upscaling
 * run on background threads against the server started by StubServer. Each test gets to the tab
 * through openCreateTab and then waits on a row's status text through idleUntil, which pumps the
 * main looper. ImageGenManager, ImageUpscalerManager and UserManager hold state across tests, so
 * setUp clears all three; this is what lets the later calls to single() see only the current
 * test's task. Finished results are checked by reading their PNG size, and they are then viewed
 * and saved through saveFromDialogAndCheck. pickImage answers the upscale tab's picker in the way
 * the host would.
 */
package com.garretia.app

import android.app.Activity
import android.app.Dialog
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.garretia.app.network.FoxinCloudClient
import com.garretia.app.utils.ImageGenManager
import com.garretia.app.utils.ImageUpscalerManager
import com.garretia.app.utils.UserManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** J5 and J6: the create tab of the home screen against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CreateTest {
    /**
     * Set by openCreateTab. saveFromDialogAndCheck and pickImage read it, so a test must open the
     * tab before calling either of them.
     */
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        StubServer.start()
        // The logout and the two clearAll calls make each test start logged out with empty task
        // lists; otherwise single() and isEmpty() would see tasks left by earlier tests.
        UserManager.getInstance(RuntimeEnvironment.getApplication()).clearUserInfo()
        ImageGenManager.clearAll()
        ImageUpscalerManager.clearAll()
    }

    /**
     * The 20 ms step advances the looper clock on each pass, so delayed posts also run. With the
     * shared default of zero, only tasks already due would run.
     */
    private fun idleUntil(what: String, cond: () -> Boolean) = idleUntil(what, Duration.ofMillis(20), cond)

    /**
     * Builds a fresh activity on each call and selects the tab through the bottom bar. It then
     * idles so that the fragment transaction commits; without that, findFragmentById would return
     * null or the previous fragment and the cast would throw.
     */
    private fun openCreateTab(): View {
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_create
        shadowOf(Looper.getMainLooper()).idle()
        return (home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as CreateFragment).requireView()
    }

    /**
     * Tests create only one task, so position 0 is the row under test. Both helpers return null
     * until a holder has been laid out and bound, which lets wait conditions compare against null
     * without throwing.
     */
    private fun row(list: RecyclerView): View? = list.findViewHolderForAdapterPosition(0)?.itemView
    private fun text(v: View?, id: Int) = v?.findViewById<TextView>(id)?.text?.toString()

    /** Width and height from a PNG's IHDR chunk. */
    private fun pngSize(bytes: ByteArray) = ByteBuffer.wrap(bytes, 16, 8).let { "${it.int}x${it.int}" }

    /**
     * Depth-first search that returns the first TextView whose whole text equals s; dialog buttons
     * have no ids in these tests, so they are found by their label.
     */
    private fun findText(v: View, s: String): View? = when {
        v is TextView && v.text.toString() == s -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), s) }
        else -> null
    }

    /** Saving a shown picture writes a PNG into the gallery (MediaStore) and toasts. */
    private fun saveFromDialogAndCheck(dialog: Dialog) {
        val gallery = ByteArrayOutputStream()
        // The shadow resolver hands the registered stream to the app when the app opens this uri,
        // so the picture written for the first inserted image lands in the gallery buffer.
        val first = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)
        shadowOf(home.contentResolver).registerOutputStream(first, gallery)
        findText(dialog.window!!.decorView, "💾 保存到相册")!!.performClick()
        idleUntil("save toast") { ShadowToast.getTextOfLatestToast() == "已保存到相册" }
        // The latest insert is the gallery entry made by the save, so its collection and MIME type
        // show where and how the picture was stored.
        val insert = shadowOf(home.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // A non-empty buffer shows the app wrote bytes through the stream registered for the
        // inserted uri.
        assertTrue(gallery.size() > 0)
    }

    @Test
    fun promptGivesPictureOfChosenSizeUploadedToCloudWhenLoggedIn() {
        // log in through the app's own password login, as the login dialog does
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val users = UserManager.getInstance(main)
        val loginDialog = Dialog(main)
        val button = Button(main)
        // The login reaches the server, so it runs on an IO thread while idleUntil keeps the main
        // looper going. The dialog and button exist only because the method takes them.
        main.lifecycleScope.launch(Dispatchers.IO) { main.submitPasswordLogin("alice", "alice123", loginDialog, button) }
        idleUntil("login") { users.isLoggedIn() }

        val view = openCreateTab()
        view.findViewById<EditText>(R.id.promptInput).setText("a red fox in snow")
        view.findViewById<View>(R.id.sizeVertical).performClick()
        view.findViewById<View>(R.id.generateBtn).performClick()
        val list = view.findViewById<RecyclerView>(R.id.taskRecyclerView)
        // the row as first bound, before the reply is handled
        val adapter = list.adapter!!
        // Runs main-looper tasks one at a time, at most 20, only until the task appears. A full
        // idle could run on to the finished state and skip the progress binding checked below.
        repeat(20) { if (adapter.itemCount == 0) shadowOf(Looper.getMainLooper()).runOneTask() }
        // Binds a fresh holder directly instead of waiting for layout, which captures the row as
        // it looked while generation was still in progress.
        val progressRow = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, 0) }.itemView
        assertEquals("🔄 生成中...", text(progressRow, R.id.taskStatus))
        assertEquals(View.VISIBLE, progressRow.findViewById<View>(R.id.taskProgress).visibility)
        assertEquals("", view.findViewById<EditText>(R.id.promptInput).text.toString())

        // This status is only reached after both the generation and the cloud upload have
        // finished.
        idleUntil("generation") { text(row(list), R.id.taskStatus) == "✅ 已保存到云盘" }
        val task = ImageGenManager.tasks.value.single()
        // pngSize reads the two big-endian ints at bytes 16 to 23, the IHDR width and then height;
        // the vertical size choice must give 768x1024.
        assertEquals("768x1024", pngSize(task.imageBytes!!))
        assertTrue(task.cloudPath!!, task.cloudPath!!.matches(Regex("/foxin/alice/AI_alice_\\d+\\.png")))
        // Downloads with the logged-in user's token, so the byte comparison shows the stored file
        // is the generated picture.
        val stored = runBlocking { FoxinCloudClient(token = users.currentToken!!).download(task.cloudPath!!) }
        assertTrue(task.imageBytes!!.contentEquals(stored.getOrThrow()))
        val r = row(list)!!
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.taskThumb).visibility)
        assertEquals(View.GONE, r.findViewById<View>(R.id.taskProgress).visibility)

        r.findViewById<View>(R.id.taskCloudBtn).performClick()
        assertEquals("☁️ ${task.cloudPath}", ShadowToast.getTextOfLatestToast())
        r.findViewById<View>(R.id.taskViewBtn).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        saveFromDialogAndCheck(dialog)
    }

    @Test
    fun blankPromptToastsAndStartsNothing() {
        val view = openCreateTab()
        view.findViewById<EditText>(R.id.promptInput).setText("   ")
        // A prompt of spaces alone must count as empty: the test expects only the toast, and no
        // task.
        view.findViewById<View>(R.id.generateBtn).performClick()
        assertEquals("请输入图片描述", ShadowToast.getTextOfLatestToast())
        assertTrue(ImageGenManager.tasks.value.isEmpty())
    }

    @Test
    fun recreatedViewLeavesNoStaleTaskObservers() {
        openCreateTab()
        val fragment = home.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
        // subscriptionCount exists only on MutableStateFlow, hence the cast; it counts the
        // collectors currently attached to each task list.
        val observers = { listOf(ImageGenManager.tasks, ImageUpscalerManager.tasks).map { (it as MutableStateFlow).subscriptionCount.value } }
        val before = observers()
        // Detaching and reattaching destroys and recreates the fragment's view; equal counts
        // afterwards show the old view's collectors stopped with it.
        home.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        home.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, observers())
    }

    /** Opens the upscale tab, taps the upload area and answers the picker with [bytes], as the host would. */
    private fun pickImage(bytes: ByteArray): View {
        val view = openCreateTab()
        view.findViewById<View>(R.id.tabUpscale).performClick()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.upscalePanel).visibility)
        view.findViewById<View>(R.id.uploadArea).performClick()
        // The upload area must start a GET_CONTENT request for a result; the test answers it with
        // RESULT_OK and a uri whose content is registered with the shadow resolver.
        val request = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        val uri = Uri.parse("content://media/picked/1")
        shadowOf(home.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(view.findViewById<Button>(R.id.processBtn).isEnabled)
        return view
    }

    @Test
    fun upscale2xGivesImageTwiceAsWide() {
        // A 40x30 PNG made with ImageIO; in 2x mode the result should be 80x60 in both the PNG
        // header and the task's resultSize.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        val view = pickImage(png.toByteArray())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.upscalePreview).visibility)
        view.findViewById<RadioButton>(R.id.mode2x).isChecked = true
        val process = view.findViewById<Button>(R.id.processBtn)
        process.performClick()
        // The button shows the mode while processing, and it must be enabled again once the task
        // has finished.
        assertEquals("2x 超分中...", process.text.toString())

        val list = view.findViewById<RecyclerView>(R.id.upscaleTaskRecyclerView)
        idleUntil("upscale") { text(row(list), R.id.upscaleStatus) == "✅ 完成" }
        val task = ImageUpscalerManager.tasks.value.single()
        assertEquals("80x60", pngSize(task.resultBytes!!))
        assertEquals("80x60", task.resultSize)
        assertTrue(text(row(list), R.id.upscaleMode)!!.startsWith("2x超分"))
        assertTrue(process.isEnabled)

        row(list)!!.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(findText(dialog.window!!.decorView, "🔍 2x 超分 · 80x60") != null)
        saveFromDialogAndCheck(dialog)
    }

    @Test
    fun standInErrorShowsOnRow() {
        // Bytes that are no image make the server reply with an error. The task status is awaited
        // first and the row text afterwards, because the row is rebound after the status changes.
        val view = pickImage("not a picture".toByteArray())
        view.findViewById<View>(R.id.processBtn).performClick()
        val list = view.findViewById<RecyclerView>(R.id.upscaleTaskRecyclerView)
        idleUntil("error row") { ImageUpscalerManager.tasks.value.single().status == ImageUpscalerManager.Status.ERROR }
        idleUntil("row bound") { text(row(list), R.id.upscaleStatus) == "❌ 无法识别的图片格式" }
        // After the error, the button label returns to its idle text.
        assertEquals("开始处理", view.findViewById<Button>(R.id.processBtn).text.toString())
    }
}
