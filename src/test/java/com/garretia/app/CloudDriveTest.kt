/*
 * Robolectric tests of CloudDriveActivity against StubServer. One test logs in through the
 * drawer's login dialog, then browses, creates, opens, leaves and deletes folders, including
 * opening a folder removed on the server. The other stores a token the server does not know and
 * expects the error text. Rows are looked up by their text1 label, so folders appear as "📁 name".
 * Teardown clears the stored user.
 */
package com.garretia.app

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garretia.app.network.FoxinCloudClient
import com.garretia.app.utils.UserManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** J7: the cloud drive of a user logged in through the login dialog, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudDriveTest {
    @Before fun start() = StubServer.start()

    @After fun logout() = UserManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).clearUserInfo()

    /**
     * Only laid-out children are read, and when two rows share a label, associateBy keeps the last
     * one.
     */
    private fun rows(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it) }.associateBy { it.findViewById<TextView>(android.R.id.text1).text.toString() }

    @Test
    fun browseCreateOpenBackAndDeleteFolders() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.drawerNickname).performClick()
        val login = ShadowDialog.getLatestDialog()
        login.findViewById<EditText>(R.id.loginUserInput).setText("alice")
        login.findViewById<EditText>(R.id.loginPwdInput).setText("alice123")
        login.findViewById<Button>(R.id.loginPwdSubmitBtn).performClick()
        idleUntil("login") { !login.isShowing }

        val drive = Robolectric.buildActivity(CloudDriveActivity::class.java).setup().get()
        val list = drive.findViewById<RecyclerView>(R.id.fileRecyclerView)
        val path = drive.findViewById<TextView>(R.id.tvCurrentPath)
        val loading = drive.findViewById<TextView>(R.id.tvLoading)
        // The loading view going GONE marks a finished listing.
        idleUntil("root listing") { loading.visibility == View.GONE }

        // The new-folder dialog's custom view is the name field, and the step is done when the
        // folder's row appears.
        fun newFolder(name: String) {
            drive.findViewById<View>(R.id.btnNewFolder).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as EditText).setText(name)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idleUntil("folder $name") { rows(list).containsKey("📁 $name") }
        }

        // A unique name keeps repeated runs against the same server apart.
        val album = "album${System.nanoTime() % 1_000_000}"
        newFolder(album)
        rows(list).getValue("📁 $album").performClick()
        idleUntil("open $album") { path.text.endsWith(album) && list.childCount == 0 }
        newFolder("2024")
        assertEquals(setOf("📁 2024"), rows(list).keys)

        drive.findViewById<View>(R.id.btnBack).performClick()
        idleUntil("back to root") { !path.text.contains(album) && rows(list).containsKey("📁 $album") }

        rows(list).getValue("📁 $album").performLongClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)   // 打开 / 删除
        idleUntil("delete $album") { loading.visibility == View.GONE && !rows(list).containsKey("📁 $album") }

        // a folder gone from the server: opening it fails, and a new folder still goes where the list is
        newFolder("gone$album")
        // Deletes the folder directly through FoxinCloudClient with the user's token, so the app
        // still lists a folder that no longer exists.
        runBlocking { FoxinCloudClient(token = UserManager.getInstance(drive).currentToken!!).delete("/foxin/alice/gone$album") }
        rows(list).getValue("📁 gone$album").performClick()
        // A failed open shows its message in the loading view instead of a listing.
        idleUntil("open fails") { loading.visibility == View.VISIBLE && loading.text.isNotEmpty() }
        newFolder("kept$album")
    }

    @Test
    fun staleTokenShowsServerError() {
        val users = UserManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
        // An unknown token makes the listing fail with the re-login message and leaves the list
        // empty.
        users.saveUserInfoDirectly(1L, "alice", "", "token-from-an-earlier-run")
        val drive = Robolectric.buildActivity(CloudDriveActivity::class.java).setup().get()
        val loading = drive.findViewById<TextView>(R.id.tvLoading)
        idleUntil("error") { loading.text.isNotEmpty() }
        assertEquals(View.VISIBLE, loading.visibility)
        assertTrue(loading.text.toString(), loading.text.startsWith("登录已失效，请重新登录"))
        assertEquals(0, drive.findViewById<RecyclerView>(R.id.fileRecyclerView).childCount)
    }
}
