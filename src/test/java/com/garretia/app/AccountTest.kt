/*
 * Robolectric tests of the account screens and the update flow, run against StubServer, which is
 * started before each test. They drive real activities and dialogs through these flows: email
 * registration with its code and resend countdown, login by code and by password, history sync
 * after login, the settings dialog's login and logout, the about dialog's update check, and the
 * update download through UpdateService and UpdateApplyActivity. HomeActivity may show its update
 * dialog at any moment, so dialogs are found by a view id they contain rather than as the latest
 * one. Teardown clears the logged-in user and drops the UpdateManager singleton so that no state
 * carries into the next test.
 */
package com.garretia.app

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.garretia.app.network.SaveChatRequest
import com.garretia.app.utils.UpdateApplyActivity
import com.garretia.app.utils.UpdateManager
import com.garretia.app.utils.UpdateService
import com.garretia.app.utils.UserManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J13 account, J14 settings and about, J15 and J1's update dialog, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A getter, so each use calls getInstance again instead of holding one instance across tests.
     */
    private val users get() = UserManager.getInstance(RuntimeEnvironment.getApplication())

    @Before fun start() = StubServer.start()

    @After fun reset() {
        users.clearUserInfo()
        // The singleton keeps the skipped version of this test's preferences; the next test starts fresh.
        UpdateManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /** The showing dialog that holds the view: HomeActivity's update check may show its dialog at any time. */
    private fun dialogWith(id: Int) = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    /**
     * These helpers assume the id exists in the dialog with the given view type; a missing id
     * yields a null view and the call fails with a NullPointerException.
     */
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * With no user logged in, tapping the drawer nickname is expected to open the login dialog;
     * the !! fails the test at once if none is showing.
     */
    private fun openLogin(main: MainActivity): Dialog {
        main.findViewById<View>(R.id.drawerNickname).performClick()
        return dialogWith(R.id.loginUserInput)!!
    }

    /**
     * Fills and submits the password panel; the user defaults to alice.
     */
    private fun passwordLogin(login: Dialog, password: String, user: String = "alice") {
        login.type(R.id.loginUserInput, user)
        login.type(R.id.loginPwdInput, password)
        login.click(R.id.loginPwdSubmitBtn)
    }

    @Test
    fun registerByEmailThenLogInByCodeAndByPassword() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val email = "u${System.nanoTime() % 1_000_000_000}@example.com"

        var dialog = openLogin(main)
        dialog.click(R.id.tabRegister)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.registerPanel).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.loginPanel).visibility)
        dialog.type(R.id.regEmailInput, email)
        // Calling the focus listener with hasFocus false acts as the user leaving the field, which
        // starts the availability check the next line waits for.
        dialog.findViewById<View>(R.id.regEmailInput).let { it.onFocusChangeListener.onFocusChange(it, false) }
        idleUntil("availability") { dialog.text(R.id.regEmailStatus) == "可用" }
        dialog.click(R.id.regSendCodeBtn)
        idleUntil("register code") { dialog.text(R.id.regEmailStatus) == "验证码已发送到邮箱" }
        val sendBtn = dialog.findViewById<TextView>(R.id.regSendCodeBtn)
        assertEquals("60秒后重发", sendBtn.text.toString())
        assertFalse(sendBtn.isEnabled)
        // Advancing the main looper's clock by 61 seconds runs the 60-second resend countdown past
        // its end. After that the button shows its original label and is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("发送验证码", sendBtn.text.toString())
        assertTrue(sendBtn.isEnabled)
        // StubServer.sentCode returns the code the server recorded for this address.
        dialog.type(R.id.regCodeInput, StubServer.sentCode(email))
        dialog.click(R.id.regSubmitBtn)
        idleUntil("register") { !dialog.isShowing }
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast())
        val registeredId = users.currentUserId
        assertEquals(email.substringBefore('@'), users.currentUsername)
        assertEquals(users.currentUsername, main.findViewById<TextView>(R.id.drawerNickname).text.toString())

        // Clearing the user makes the drawer open the login dialog again; the code login must then
        // restore the very same user id.
        users.clearUserInfo()
        dialog = openLogin(main)
        dialog.click(R.id.loginViaCode)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.loginCodePanel).visibility)
        dialog.type(R.id.loginEmailInput, email)
        dialog.click(R.id.loginSendCodeBtn)
        idleUntil("login code") { dialog.text(R.id.loginCodeStatus) == "验证码已发送到邮箱" }
        dialog.type(R.id.loginCodeInput, StubServer.sentCode(email))
        dialog.click(R.id.loginCodeSubmitBtn)
        idleUntil("code login") { !dialog.isShowing }
        assertEquals(registeredId, users.currentUserId)

        users.clearUserInfo()
        dialog = openLogin(main)
        // A refused login re-enables the submit button, which is the signal waited on before
        // checking the toast and that no user was stored. The same dialog is then reused with the
        // right password.
        passwordLogin(dialog, "wrong-password")
        val pwdBtn = dialog.findViewById<Button>(R.id.loginPwdSubmitBtn)
        idleUntil("refusal") { pwdBtn.isEnabled }
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(users.isLoggedIn())
        passwordLogin(dialog, "alice123")
        idleUntil("password login") { !dialog.isShowing }
        assertEquals("alice", users.currentUsername)
    }

    /**
     * Saves one exchange for bob straight through the API with his token, then logs out and in
     * again. The test passes only once login has pulled that exchange from the server into the
     * local chat history.
     */
    @Test
    fun loginSyncsTheAccountsHistoryFromTheServer() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var login = openLogin(main)
        passwordLogin(login, "bob12345", "bob")
        idleUntil("login") { !login.isShowing }
        val saved = runBlocking { main.apiService.saveChat(users.currentToken!!, SaveChatRequest("你好", "你好！我是助手")) }
        assertTrue(saved.body()!!.success)

        users.clearUserInfo()
        login = openLogin(main)
        passwordLogin(login, "bob12345", "bob")
        idleUntil("history sync") {
            runBlocking { main.chatHistoryManager.getChatHistory() }.getOrThrow().any { it.response == "你好！我是助手" }
        }
    }

    @Test
    fun profileEditOpensSettingsShowingUserAndLogoutClearsIt() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_profile
        shadowOf(Looper.getMainLooper()).idle()
        home.findViewById<View>(R.id.editProfile).performClick()
        // editProfile starts MainActivity through an intent, and building that activity from the
        // captured intent is what shows the settings dialog, found by its user name view.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        val settings = dialogWith(R.id.settingsUserName)!!
        assertEquals("未登录", settings.text(R.id.settingsUserName))

        settings.click(R.id.loginButton)
        val login = dialogWith(R.id.loginUserInput)!!
        passwordLogin(login, "alice123")
        idleUntil("login") { !login.isShowing }
        // After login, the already open settings dialog updates in place: the name, the id line
        // and the hidden login button all change without reopening it.
        assertEquals("alice", settings.text(R.id.settingsUserName))
        assertEquals("ID: 1", settings.text(R.id.settingsUserId))
        assertEquals(View.GONE, settings.findViewById<View>(R.id.loginButton).visibility)

        // Logout is checked with no waiting: the token is cleared and the dialog is back in its
        // logged-out state right after the click.
        settings.click(R.id.logoutButton)
        assertFalse(users.isLoggedIn())
        assertNull(users.currentToken)
        assertEquals("未登录", settings.text(R.id.settingsUserName))
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.loginButton).visibility)
    }

    /**
     * The about dialog reports the installed version. A check that finds a newer version relabels
     * the same button, and a second tap opens the update dialog for that version.
     */
    @Test
    fun aboutShowsVersionAndCheckFindsOfferedVersion() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.drawerAbout).performClick()
        val about = dialogWith(R.id.aboutVersionText)!!
        assertEquals("版本 v1.0.86", about.text(R.id.aboutVersionText))
        about.click(R.id.aboutCheckUpdate)
        idleUntil("update check") { about.text(R.id.aboutCheckUpdate) == "下载更新" }
        assertEquals("发现新版本 v1.0.87", about.text(R.id.aboutStatusText))
        about.click(R.id.aboutCheckUpdate)
        assertEquals("v1.0.87", dialogWith(R.id.updateVersion)!!.text(R.id.updateVersion))
    }

    /**
     * Home shows the update dialog on its own. Download first asks for POST_NOTIFICATIONS and
     * keeps the dialog open. Only granting the permission closes it and starts UpdateService,
     * whose foreground notification names the version being fetched.
     */
    @Test
    fun updateDownloadAsksNotificationsThenSignatureCheckRefusesApk() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idleUntil("update dialog") { dialogWith(R.id.updateDownload) != null }
        val update = dialogWith(R.id.updateDownload)!!
        update.click(R.id.updateDownload)
        val asked = shadowOf(home).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions.single())
        assertTrue(update.isShowing)
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertFalse(update.isShowing)

        val serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // startCommand(0, 1) delivers the captured intent with flags 0 and start id 1.
        val service = Robolectric.buildService(UpdateService::class.java, serviceIntent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("正在下载 1.0.87...", shadowOf(notification).contentText)

        // UpdateApplyActivity is built from the intent home started; the downloaded file must fail
        // its signature check and be removed from the cache.
        val apply = Robolectric.buildActivity(UpdateApplyActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idleUntil("download and check") { apply.findViewById<TextView>(R.id.updateStatusText).text == "更新失败" }
        assertEquals("安装包校验失败", apply.findViewById<TextView>(R.id.updateDetailText).text.toString())
        assertFalse(java.io.File(apply.cacheDir, "foxin_update.apk").exists())
        // onBackPressed runs inside the condition, so each poll presses back again until the
        // activity is finishing.
        idleUntil("back leaves the refused update") { apply.onBackPressed(); apply.isFinishing }
    }

    @Test
    fun failedDownloadLetsBackLeave() {
        // An address the server does not serve makes the download fail; back must still close the
        // activity afterwards.
        val intent = UpdateApplyActivity.createIntent(RuntimeEnvironment.getApplication(), "https://updates.example/missing.apk", "1.0.87")
        val apply = Robolectric.buildActivity(UpdateApplyActivity::class.java, intent).setup().get()
        idleUntil("download fails") { apply.findViewById<TextView>(R.id.updateStatusText).text == "更新失败" }
        idleUntil("back leaves") { apply.onBackPressed(); apply.isFinishing }
    }

    /**
     * Choosing later hides the dialog and records that version as skipped, so a direct checkUpdate
     * afterwards offers null. The teardown's singleton reset keeps this from reaching other tests.
     */
    @Test
    fun laterSkipsThatVersionAtNextCheck() {
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        idleUntil("update dialog") { dialogWith(R.id.updateDownload) != null }
        val update = dialogWith(R.id.updateDownload)!!
        update.click(R.id.updateLater)
        assertFalse(update.isShowing)

        // The callback sets checked as well as offered, because a null offered alone cannot tell
        // "no update" from "not called yet".
        var checked = false
        var offered: UpdateManager.UpdateInfo? = null
        UpdateManager.getInstance(RuntimeEnvironment.getApplication()).checkUpdate { offered = it; checked = true }
        idleUntil("next check") { checked }
        assertNull(offered)
    }
}
