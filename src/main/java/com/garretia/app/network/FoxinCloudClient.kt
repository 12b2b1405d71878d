/*
 * Talks to a single PHP endpoint to list, create, delete, download and upload remote files. Every
 * operation builds its URL through apiUrl, which puts the action, the encoded path and the token
 * in the query string, then sends the request with one shared OkHttpClient. Calls use blocking
 * execute(), so the calling thread waits for the reply despite the suspend modifier. Success is
 * judged from a JSON "code" field equal to 200, except for download, which relies on the HTTP
 * status. Any Exception thrown inside an operation is logged and returned as Result.failure rather
 * than propagated.
 */
package com.garretia.app.network

import android.util.Log
import com.garretia.app.adapter.CloudFile
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foxin Cloud 客户端
 * 连接到云服务器，提供文件管理能力
 */
class FoxinCloudClient(
    private val baseUrl: String = "https://cloud.example",
    private val token: String = ""
) {
    companion object {
        private const val TAG = "FoxinCloudClient"
    }

    /**
     * One client serves every call. A connect slower than 15 s or a read stall over 30 s throws,
     * which the callers turn into a failure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private fun apiUrl(action: String, path: String): String {
        // Encoding keeps the whole path as one query value, e.g. "/a b/c" becomes "%2Fa+b%2Fc".
        // The action and token are inserted unencoded.
        val encodedPath = URLEncoder.encode(path, "UTF-8")
        return "$baseUrl/foxin-cloud.php?action=$action&path=$encodedPath&token=$token"
    }

    /**
     * 列出目录内容
     */
    suspend fun listDirectory(path: String): Result<List<CloudFile>> {
        return try {
            val url = apiUrl("list", path)
            val request = Request.Builder().url(url).get().build()
            // Synchronous call that blocks until headers arrive or a timeout throws.
            val response = client.newCall(request).execute()
            // A null body becomes "", which JSONObject rejects with an exception, caught below.
            val body = response.body?.string() ?: ""

            // Non-2xx HTTP status fails before any JSON parsing.
            if (!response.isSuccessful) {
                return Result.failure(Exception("服务器错误: ${response.code}"))
            }

            val json = JSONObject(body)
            // A missing "code" defaults to 500, so a reply like {"data":[]} is still a failure.
            if (json.optInt("code", 500) != 200) {
                return Result.failure(Exception(json.optString("error", "未知错误")))
            }

            // Absent "data" yields an empty list rather than an error.
            val arr = json.optJSONArray("data") ?: JSONArray()
            val files = mutableListOf<CloudFile>()
            for (i in 0 until arr.length()) {
                // getJSONObject throws if an element is not an object, failing the whole listing.
                // Missing fields fall back to the defaults below.
                val obj = arr.getJSONObject(i)
                files.add(
                    CloudFile(
                        name = obj.optString("name", ""),
                        path = obj.optString("path", ""),
                        isDir = obj.optBoolean("is_dir", false),
                        size = obj.optLong("size", 0),
                        mtime = obj.optString("mtime", "")
                    )
                )
            }
            Result.success(files)
        } catch (e: Exception) {
            Log.e(TAG, "listDirectory error", e)
            Result.failure(e)
        }
    }

    /**
     * 创建目录
     */
    suspend fun createDirectory(path: String): Result<Unit> {
        return try {
            val url = apiUrl("mkdir", path)
            val request = Request.Builder()
                .url(url)
                .post("".toRequestBody("text/plain".toMediaType()))
                .build()
            val response = client.newCall(request).execute()
            // HTTP status is not checked here. "{}" parses without a "code", giving the "创建失败"
            // failure, and a non-JSON error page throws during parsing.
            val body = response.body?.string() ?: "{}"
            val json = JSONObject(body)
            if (json.optInt("code", 500) == 200) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(json.optString("error", "创建失败")))
            }
        } catch (e: Exception) {
            Log.e(TAG, "createDirectory error", e)
            Result.failure(e)
        }
    }

    /**
     * 删除文件或目录
     */
    suspend fun delete(path: String): Result<Unit> {
        return try {
            // Same request and result handling as createDirectory, with the "delete" action.
            val url = apiUrl("delete", path)
            val request = Request.Builder()
                .url(url)
                .post("".toRequestBody("text/plain".toMediaType()))
                .build()
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: "{}"
            val json = JSONObject(body)
            if (json.optInt("code", 500) == 200) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(json.optString("error", "删除失败")))
            }
        } catch (e: Exception) {
            Log.e(TAG, "delete error", e)
            Result.failure(e)
        }
    }

    /**
     * 下载文件，返回文件字节数组
     */
    suspend fun download(path: String): Result<ByteArray> {
        return try {
            val url = apiUrl("download", path)
            val request = Request.Builder().url(url).get().build()
            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                // The whole file is held in memory. A null body yields an empty array, reported as
                // success.
                val bytes = response.body?.bytes() ?: ByteArray(0)
                Result.success(bytes)
            } else {
                // The error body must be JSON; otherwise parsing throws and that exception becomes
                // the failure.
                val body = response.body?.string() ?: "{}"
                val json = JSONObject(body)
                Result.failure(Exception(json.optString("error", "下载失败")))
            }
        } catch (e: Exception) {
            Log.e(TAG, "download error", e)
            Result.failure(e)
        }
    }

    /**
     * 上传文件
     */
    suspend fun upload(path: String, fileBytes: ByteArray, mimeType: String = "application/octet-stream"): Result<Unit> {
        return try {
            val url = apiUrl("upload", path)
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    path.substringAfterLast("/"),
                    fileBytes.toRequestBody(mimeType.toMediaType())
                )
                .build()
            val request = Request.Builder().url(url).post(body).build()
            val response = client.newCall(request).execute()
            val responseBody = response.body?.string() ?: "{}"
            val json = JSONObject(responseBody)
            // Like createDirectory, only the JSON "code" decides success.
            if (json.optInt("code", 500) == 200) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(json.optString("error", "上传失败")))
            }
        } catch (e: Exception) {
            Log.e(TAG, "upload error", e)
            Result.failure(e)
        }
    }
}
