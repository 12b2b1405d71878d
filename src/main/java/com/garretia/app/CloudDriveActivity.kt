/*
 * Shows a signed-in user's cloud folder tree rooted at /foxin/<username>/, opening folders, moving
 * up, and deleting or creating items. onCreate builds that root from UserManager, makes the client
 * and loads the root listing. loadFileList fetches on an IO coroutine, then on the main thread
 * refills fileList, refreshes the adapter, and only then commits currentPath and the path label.
 * Delete and create build their target from currentPath and reload currentPath when they succeed.
 * Each coroutine runs in one scope that onDestroy cancels.
 */
package com.garretia.app

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garretia.app.adapter.CloudFile
import com.garretia.app.adapter.CloudFileAdapter
import com.garretia.app.network.FoxinCloudClient
import com.garretia.app.utils.UserManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 云端文件浏览：浏览目录、新建文件夹、删除文件。
 */
class CloudDriveActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvPath: TextView
    private lateinit var tvLoading: TextView
    private lateinit var btnBack: TextView
    private lateinit var fileAdapter: CloudFileAdapter
    private lateinit var cloudClient: FoxinCloudClient
    private lateinit var userManager: UserManager

    /**
     * Backs the adapter; it is the same list instance the adapter gets, and each successful load
     * empties and refills it.
     */
    private val fileList = mutableListOf<CloudFile>()
    /**
     * Changes only after a successful listing, so a failed load leaves it on the folder still
     * shown. Every path loaded here ends with "/".
     */
    private var currentPath: String = "/"         // 当前浏览路径，初始化后设为云端根路径
    private var cloudRoot: String = ""            // 云端根路径 /foxin/<用户名>/
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_drive)

        recyclerView = findViewById(R.id.fileRecyclerView)
        tvPath = findViewById(R.id.tvCurrentPath)
        tvLoading = findViewById(R.id.tvLoading)
        btnBack = findViewById(R.id.btnBack)

        recyclerView.layoutManager = LinearLayoutManager(this)
        fileAdapter = CloudFileAdapter(
            items = fileList,
            onItemClick = { file -> onFileClick(file) },
            onItemLongClick = { file -> showFileMenu(file) }
        )
        recyclerView.adapter = fileAdapter

        btnBack.setOnClickListener { goBack() }
        findViewById<TextView>(R.id.btnUpload).setOnClickListener { uploadFile() }
        findViewById<TextView>(R.id.btnNewFolder).setOnClickListener { showNewFolderDialog() }

        userManager = UserManager.getInstance(this)
        val username = userManager.ensureUsername()
        val token = userManager.currentToken ?: ""

        // For username "amy" the root is "/foxin/amy/", which goBack treats as the top level.
        cloudRoot = "/foxin/$username/"
        currentPath = cloudRoot
        cloudClient = FoxinCloudClient(token = token)
        Log.d("CloudDrive", cloudRoot)

        // The label is set before the root listing arrives; a successful load sets it again.
        displayPath(currentPath)
        // 从根目录开始加载
        loadFileList(cloudRoot)
    }

    // =========================================================================
    // 导航
    // =========================================================================

    private fun onFileClick(file: CloudFile) {
        // Folders open on tap; files only show their name.
        if (file.isDir) {
            navigateTo(file.name)
        } else {
            Toast.makeText(this, file.name, Toast.LENGTH_SHORT).show()
        }
    }

    private fun navigateTo(dirName: String) {
        // Example: "/foxin/amy/docs/" with "pics" gives "/foxin/amy/docs/pics/".
        val base = if (currentPath.endsWith("/")) currentPath else "$currentPath/"
        val newPath = base + dirName + "/"
        loadFileList(newPath)
    }

    private fun goBack() {
        // Both sides are compared without trailing slashes, so "/foxin/amy" and "/foxin/amy/"
        // count as the root, and Back at the root closes the screen.
        val cleanCurrent = currentPath.trimEnd('/')
        val cleanRoot = cloudRoot.trimEnd('/')
        if (cleanCurrent == cleanRoot) {
            finish()
            return
        }
        // Example: "/foxin/amy/docs/pics" gives parent "/foxin/amy/docs", loaded as
        // "/foxin/amy/docs/".
        val parent = cleanCurrent.substringBeforeLast("/", "")
        loadFileList("$parent/")
    }

    // =========================================================================
    // 数据加载
    // =========================================================================

    private fun loadFileList(path: String) {
        // Touches views, so callers must be on the main thread; deleteFile and createFolder call
        // it inside their Main block.
        tvLoading.visibility = View.VISIBLE
        tvLoading.text = ""

        scope.launch {
            try {
                val result = cloudClient.listDirectory(path)
                withContext(Dispatchers.Main) {
                    tvLoading.visibility = View.GONE
                    // On success the list is replaced, then the path is committed.
                    if (result.isSuccess) {
                        val files = result.getOrDefault(emptyList())
                        fileList.clear()
                        fileList.addAll(files)
                        fileAdapter.updateData(fileList)
                        currentPath = path
                        displayPath(path)
                        Log.d("CloudDrive", "列表加载成功: ${files.size}")
                    } else {
                        val msg = result.exceptionOrNull()?.message ?: ""
                        Log.w("CloudDrive", msg)
                        tvLoading.text = msg
                        tvLoading.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Log.e("CloudDrive", "", e)
                    tvLoading.text = "${e.message}"
                    tvLoading.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Example: "/foxin/amy/docs/pics/" becomes "amy/docs/pics", then "docs/pics". At the root
     * "amy" holds no "/", so the label is empty.
     */
    private fun displayPath(path: String) {
        // 去掉云端根路径前缀，显示相对路径
        val relative = path
            .replace("/foxin/", "")     // 去掉 /foxin/ 前缀
            .trim('/')
            .substringAfter("/", "")     // 去掉用户名部分
            .trim('/')
        tvPath.text = relative
    }

    // =========================================================================
    // 文件操作
    // =========================================================================

    private fun showFileMenu(file: CloudFile) {
        val options = mutableListOf<String>()
        // The when below matches these label strings, so they must change together.
        if (file.isDir) options.add("打开") else options.add("下载到本地")
        options.add("删除")

        AlertDialog.Builder(this)
            .setTitle(file.name)
            .setItems(options.toTypedArray()) { _, which ->
                when (options[which]) {
                    "删除" -> scope.launch { deleteFile(file) }
                    "下载到本地" -> downloadFile(file)
                    "打开" -> navigateTo(file.name)
                }
            }
            .show()
    }

    private suspend fun deleteFile(file: CloudFile) {
        // Example: currentPath "/foxin/amy/docs/" and "a.txt" give "/foxin/amy/docs/a.txt".
        val fullPath = currentPath.trimEnd('/') + "/" + file.name
        // The caller runs this on an IO coroutine, so every view change is switched to Main.
        withContext(Dispatchers.Main) {
            tvLoading.text = ""
            tvLoading.visibility = View.VISIBLE
        }
        val result = cloudClient.delete(fullPath)
        withContext(Dispatchers.Main) {
            tvLoading.visibility = View.GONE
            if (result.isSuccess) {
                Toast.makeText(this@CloudDriveActivity, "", Toast.LENGTH_SHORT).show()
                // Reloads the same folder so the deleted entry disappears; the reload starts its
                // own coroutine.
                loadFileList(currentPath)
            } else {
                Toast.makeText(this@CloudDriveActivity, "${result.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // =========================================================================
    // 新建文件夹
    // =========================================================================

    private fun showNewFolderDialog() {
        val input = EditText(this)
        input.hint = ""
        AlertDialog.Builder(this)
            .setTitle("")
            .setView(input)
            .setPositiveButton("") { _, _ ->
                val name = input.text.toString().trim()
                // Names that are blank after trimming send no request.
                if (name.isNotEmpty()) {
                    scope.launch { createFolder(name) }
                }
            }
            .setNegativeButton("", null)
            .show()
    }

    private suspend fun createFolder(name: String) {
        // Same path rule as deleteFile: the new folder goes inside the folder shown.
        val fullPath = currentPath.trimEnd('/') + "/" + name
        withContext(Dispatchers.Main) {
            tvLoading.text = ""
            tvLoading.visibility = View.VISIBLE
        }
        val result = cloudClient.createDirectory(fullPath)
        withContext(Dispatchers.Main) {
            tvLoading.visibility = View.GONE
            if (result.isSuccess) {
                Toast.makeText(this@CloudDriveActivity, "", Toast.LENGTH_SHORT).show()
                // Reloads so the new folder shows up in the list.
                loadFileList(currentPath)
            } else {
                Toast.makeText(this@CloudDriveActivity, "${result.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // =========================================================================
    // 上传
    // =========================================================================

    private fun uploadFile() {
        Toast.makeText(this, "上传即将支持", Toast.LENGTH_SHORT).show()
    }

    // =========================================================================
    // 下载
    // =========================================================================

    private fun downloadFile(file: CloudFile) {
        Toast.makeText(this, "下载即将支持", Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any list, delete or create coroutine still running when the activity ends.
        scope.cancel()
    }
}
