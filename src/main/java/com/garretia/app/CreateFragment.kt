/*
 * Drives a two-tab screen: one panel sends text prompts to ImageGenManager to generate images, and
 * the other lets the user pick a picture and sends its bytes to ImageUpscalerManager for
 * enhancement or super-resolution. While the view exists, each panel collects its manager's task
 * flow into a RecyclerView and scrolls to position 0 whenever the list is non-empty. Tapping a
 * finished task opens a dialog, built in code, that shows the bitmap and can save it to the device
 * gallery. Click handlers share two pieces of state: the chosen output size, and the picked image
 * bytes that the process button reads.
 */
package com.garretia.app

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garretia.app.adapter.GenTaskAdapter
import com.garretia.app.adapter.GenTaskItem
import com.garretia.app.utils.ImageGenManager
import com.garretia.app.utils.ImageUpscalerManager

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CreateFragment : Fragment() {
    /**
     * Bytes of the last image read by loadAndShowPreview. The process button does nothing while
     * this is null, and a later pick that fails to read keeps the earlier bytes.
     */
    private var selectedImageBytes: ByteArray? = null
    private var selectedImageUri: Uri? = null
    private lateinit var tabGen: TextView
    private lateinit var tabUpscale: TextView
    private lateinit var genPanel: View
    private lateinit var upscalePanel: View
    lateinit var genRecyclerView: RecyclerView
    lateinit var upscaleRecyclerView: RecyclerView
    lateinit var genAdapter: GenTaskAdapter
    lateinit var upscaleAdapter: UpscaleTaskAdapter
    /**
     * The default uses an x separator while the other two size options use a colon, so generate
     * normalizes the value before sending it.
     */
    private var currentSize = "1024x1024"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create, container, false)
    }

    /**
     * The tab views must be bound before the listeners can call switchTab, and each init method
     * looks up its own panel's views from the same root.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabGen = view.findViewById(R.id.tabGen)
        tabUpscale = view.findViewById(R.id.tabUpscale)
        genPanel = view.findViewById(R.id.genPanel)
        upscalePanel = view.findViewById(R.id.upscalePanel)

        tabGen.setOnClickListener { switchTab(true) }
        tabUpscale.setOnClickListener { switchTab(false) }

        initGenTab(view)
        initUpscaleTab(view)
    }

    private fun initGenTab(view: View) {
        val promptInput = view.findViewById<EditText>(R.id.promptInput)
        val generateBtn = view.findViewById<Button>(R.id.generateBtn)
        val sizeSquare = view.findViewById<TextView>(R.id.sizeSquare)
        val sizeVertical = view.findViewById<TextView>(R.id.sizeVertical)
        val sizeHorizontal = view.findViewById<TextView>(R.id.sizeHorizontal)
        genRecyclerView = view.findViewById(R.id.taskRecyclerView)
        // The first callback opens the full preview. The second only reports the task's cloud
        // path, or a not-saved message when the path is null.
        genAdapter = GenTaskAdapter(
            { task -> showGenPreview(task) },
            { task ->
                val msg = if (task.cloudPath != null) "☁️ ${task.cloudPath}" else "未保存到云盘"
                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
            }
        )
        genRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        genRecyclerView.adapter = genAdapter

        // Observe generation task list
        viewLifecycleOwner.lifecycleScope.launch {
            // Runs in the view lifecycle scope, so collection stops when the view is destroyed and
            // restarts with fresh views when it is recreated. The manager's tasks are mapped into
            // adapter items here, so the preview code has to look the internal task up again by
            // id.
            ImageGenManager.tasks.collect { tasks ->
                genAdapter.submitList(tasks.map { GenTaskAdapter.fromGenTask(it) })
                if (tasks.isNotEmpty()) {
                    genRecyclerView.smoothScrollToPosition(0)
                }
            }
        }

        // Each option passes its own size string, which selectSize stores and compares to decide
        // which of the three buttons is highlighted.
        sizeSquare.setOnClickListener { selectSize(sizeSquare, sizeVertical, sizeHorizontal, "1024x1024") }
        sizeVertical.setOnClickListener { selectSize(sizeSquare, sizeVertical, sizeHorizontal, "768:1024") }
        sizeHorizontal.setOnClickListener { selectSize(sizeSquare, sizeVertical, sizeHorizontal, "1024:768") }

        generateBtn.setOnClickListener { generate(promptInput) }
    }

    /**
     * Restyles all three buttons on every call, so exactly one shows the selected background and
     * text color. Two drawables are created for each call.
     */
    private fun selectSize(square: TextView, vertical: TextView, horizontal: TextView, size: String) {
        currentSize = size
        val sel = requireContext().getDrawable(R.drawable.button_primary)
        val normal = requireContext().getDrawable(R.drawable.search_bg)
        square.background = if (size == "1024x1024") sel else normal
        square.setTextColor(if (size == "1024x1024") 0xFFFFFFFF.toInt() else 0xFF888888.toInt())
        vertical.background = if (size == "768:1024") sel else normal
        vertical.setTextColor(if (size == "768:1024") 0xFFFFFFFF.toInt() else 0xFF888888.toInt())
        horizontal.background = if (size == "1024:768") sel else normal
        horizontal.setTextColor(if (size == "1024:768") 0xFFFFFFFF.toInt() else 0xFF888888.toInt())
    }

    private fun generate(promptInput: EditText) {
        val prompt = promptInput.text.toString().trim()
        if (prompt.isEmpty()) {
            Toast.makeText(requireContext(), "请输入图片描述", Toast.LENGTH_SHORT).show()
            return
        }
        // For example, the default "1024x1024" becomes "1024:1024", while "768:1024" and
        // "1024:768" pass through unchanged.
        val wuyinketiSize = currentSize.replace('x', ':')
        ImageGenManager.startGeneration(prompt, size = wuyinketiSize)
        // The input is cleared only after the request is handed to the manager. An empty or
        // whitespace-only prompt returns early and leaves the text in place.
        promptInput.text.clear()
    }

    private fun initUpscaleTab(view: View) {
        val uploadArea = view.findViewById<FrameLayout>(R.id.uploadArea)
        val processBtn = view.findViewById<Button>(R.id.processBtn)
        upscaleRecyclerView = view.findViewById(R.id.upscaleTaskRecyclerView)
        uploadArea.setOnClickListener { pickImage() }

        upscaleAdapter = UpscaleTaskAdapter { task -> showUpscalePreview(task) }
        upscaleRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        upscaleRecyclerView.adapter = upscaleAdapter

        // Observe upscale task list
        viewLifecycleOwner.lifecycleScope.launch {
            // The unmapped UpscaleTask list goes to the adapter as is, so preview clicks receive
            // the manager's own task objects.
            ImageUpscalerManager.tasks.collect { tasks ->
                upscaleAdapter.submitList(tasks)
                if (tasks.isNotEmpty()) {
                    upscaleRecyclerView.smoothScrollToPosition(0)
                    val latest = tasks.first()
                    // Only the newest task (index 0) is checked. Once it has left PROCESSING, the
                    // button that the click handler disabled is restored.
                    if (latest.status != ImageUpscalerManager.Status.PROCESSING) {
                        processBtn.isEnabled = true
                        processBtn.text = "开始处理"
                    }
                }
            }
        }

        processBtn.setOnClickListener {
            // Without a successfully read image, the tap is ignored silently.
            val bytes = selectedImageBytes ?: return@setOnClickListener
            val modeGroup = view.findViewById<RadioGroup>(R.id.upscaleModeGroup)
            // Both 2x and 4x map to super-res, and any other checked id, including no selection
            // (-1), maps to enhance. Magnify is 4 only for 4x, so enhance still passes 2.
            val mode = when (modeGroup.checkedRadioButtonId) {
                R.id.mode2x, R.id.mode4x -> "super-res"
                else -> "enhance"
            }
            val magnify = when (modeGroup.checkedRadioButtonId) {
                R.id.mode4x -> 4
                else -> 2
            }
            // The button stays disabled until the task collector sees a newest task that is not
            // PROCESSING.
            processBtn.isEnabled = false
            processBtn.text = if (mode == "enhance") "增强处理中..." else "${magnify}x 超分中..."
            Toast.makeText(requireContext(), "正在处理", Toast.LENGTH_SHORT).show()
            ImageUpscalerManager.startProcessing(bytes, mode, magnify)
        }
    }

    private fun pickImage() { pickImageLauncher.launch("image/*") }

    /**
     * Declared as a property so the launcher is registered while the fragment is constructed,
     * which registerForActivityResult requires before the fragment starts. A cancelled pick
     * returns a null uri and changes nothing.
     */
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedImageUri = uri
            loadAndShowPreview(uri)
            requireView().findViewById<Button>(R.id.processBtn).isEnabled = true
        }
    }

    /**
     * Reads the whole stream into memory, keeps the bytes for processing, and shows a decoded
     * preview.
     */
    private fun loadAndShowPreview(uri: Uri) {
        try {
            val bytes = requireActivity().contentResolver.openInputStream(uri)?.use { it.readBytes() }
            // An unopenable or empty stream returns here, before the final line, so the button
            // state is left unchanged.
            if (bytes == null || bytes.isEmpty()) return
            selectedImageBytes = bytes
            // Decoding can return null for data that is not an image. The bytes are kept anyway,
            // and only the preview is skipped.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bitmap != null) {
                requireView().findViewById<ImageView>(R.id.upscalePreview).apply {
                    setImageBitmap(bitmap)
                    visibility = View.VISIBLE
                }
                requireView().findViewById<View>(R.id.emptyHint).visibility = View.GONE
            }
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "图片加载失败", Toast.LENGTH_SHORT).show()
        }
        // Also runs after the catch block, so the button is enabled even when reading failed, as
        // long as earlier bytes exist to process.
        requireView().findViewById<Button>(R.id.processBtn).isEnabled = true
    }

    private fun switchTab(toGen: Boolean) {
        if (toGen) {
            genPanel.visibility = View.VISIBLE; upscalePanel.visibility = View.GONE
            tabGen.setTextColor(0xFF4A90D9.toInt()); tabUpscale.setTextColor(0xFF888888.toInt())
        } else {
            genPanel.visibility = View.GONE; upscalePanel.visibility = View.VISIBLE
            tabGen.setTextColor(0xFF888888.toInt()); tabUpscale.setTextColor(0xFF4A90D9.toInt())
        }
    }

    private fun showGenPreview(task: GenTaskItem) {
        if (task.status != ImageGenManager.Status.DONE) return
        // Adapter items are copies made by fromGenTask, so the internal task is found by id in the
        // flow's current value. A missing task, a missing bitmap or a status other than DONE all
        // return without any message.
        val internalTask = ImageGenManager.tasks.value.find { it.id == task.id } ?: return
        val bitmap = ImageGenManager.getBitmapForTask(internalTask) ?: return
        showImageDialog(bitmap, internalTask.cloudPath)
    }

    private fun showUpscalePreview(task: ImageUpscalerManager.UpscaleTask) {
        if (task.status != ImageUpscalerManager.Status.DONE) return
        val bitmap = ImageUpscalerManager.getBitmapForTask(task) ?: return
        // The dialog is created before its buttons so the save listener can capture it and dismiss
        // it.
        val dialog = AlertDialog.Builder(requireContext()).create()
        val imageView = ImageView(requireContext()).apply {
            setImageBitmap(bitmap); scaleType = ImageView.ScaleType.FIT_CENTER; setPadding(24, 24, 24, 24)
            // The image height is 85% of the screen width. For example, a 1080 px wide display
            // gives 918 px.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (requireContext().resources.displayMetrics.widthPixels * 0.85).toInt())
        }
        val infoText = TextView(requireContext()).apply {
            text = if (task.mode == "enhance") "✨ 增强" else "🔍 ${task.magnify}x 超分"
            gravity = Gravity.CENTER; setTextColor(0xFF4A90D9.toInt()); textSize = 14f
            // The result size is appended only when present, producing the mode label, a middle
            // dot and the size.
            if (task.resultSize != null) append(" · ${task.resultSize}")
        }
        val saveBtn = TextView(requireContext()).apply {
            text = "💾 保存到相册"; textSize = 14f; setTextColor(0xFF4A90D9.toInt()); setPadding(24,12,24,12)
            isClickable = true; isFocusable = true
            setOnClickListener { saveToGallery(bitmap); dialog.dismiss() }
        }
        val btnLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; setPadding(24,0,24,24)
            addView(saveBtn)
        }
        val content = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL; addView(infoText); addView(imageView); addView(btnLayout) }
        // A transparent window background lets only the content layout show, without the default
        // dialog frame.
        dialog.setView(content); dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.show()
    }

    private fun showImageDialog(bitmap: Bitmap, cloudPath: String?) {
        val dialog = AlertDialog.Builder(requireContext()).create()
        val imageView = ImageView(requireContext()).apply {
            setImageBitmap(bitmap); scaleType = ImageView.ScaleType.FIT_CENTER; setPadding(24, 24, 24, 24)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (requireContext().resources.displayMetrics.widthPixels * 0.85).toInt()
            )
        }
        val saveBtn = TextView(requireContext()).apply {
            text = "💾 保存到相册"
            textSize = 14f; setTextColor(0xFF4A90D9.toInt()); setPadding(24, 12, 24, 12)
            isClickable = true; isFocusable = true
            setOnClickListener { saveToGallery(bitmap); dialog.dismiss() }
        }
        val cloudBtn = TextView(requireContext()).apply {
            text = "☁️ 保存到云盘"
            textSize = 14f; setTextColor(0xFF888888.toInt()); setPadding(24, 12, 24, 12)
            isClickable = true; isFocusable = true
            // The cloud button is hidden when there is no path, so its click handler never shows a
            // null path.
            visibility = if (cloudPath != null) View.VISIBLE else View.GONE
            setOnClickListener {
                Toast.makeText(requireContext(), "☁️ $cloudPath", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
        }
        val btnLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; setPadding(24, 0, 24, 24)
            addView(saveBtn); addView(cloudBtn)
        }
        val content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(imageView); addView(btnLayout)
        }
        dialog.setView(content)
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.show()
    }

    private fun saveToGallery(bitmap: Bitmap) {
        // Uses the fragment's lifecycleScope rather than the view's, so a save started from the
        // dialog is not tied to the view lifecycle. The file work runs on the IO dispatcher.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        // The name is the prefix plus a timestamp in the yyyyMMdd_HHmmss pattern.
                        // Two saves within the same second produce the same name.
                        put(MediaStore.MediaColumns.DISPLAY_NAME, "Foxin_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.png")
                        put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Foxin")
                        // IS_PENDING 1 keeps the entry hidden from other apps until the PNG has
                        // been written. The update below sets it back to 0.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                    val uri = requireActivity().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    // A null output stream throws before the pending flag is cleared, and a null
                    // uri from insert throws the outer exception. Both end in the failure toast.
                    uri?.let { requireActivity().contentResolver.openOutputStream(it)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: throw java.io.IOException("无法写入相册")
                        values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                        requireActivity().contentResolver.update(it, values, null, null) } ?: throw java.io.IOException("无法创建相册条目")
                } else {
                    // On versions before Q, the file is written straight into the public
                    // Pictures/Foxin folder, and a media scan broadcast makes it visible to
                    // gallery apps.
                    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/Foxin"); dir.mkdirs()
                    val file = File(dir, "Foxin_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.png")
                    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    requireActivity().sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
                }
                // Toasts must run on the main thread, so the result is posted back from the IO
                // coroutine.
                withContext(Dispatchers.Main) { Toast.makeText(requireContext(), "已保存到相册", Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { Toast.makeText(requireContext(), "保存失败: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}
