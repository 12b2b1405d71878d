/*
 * Takes a typed query and passes it to MainActivity as the initial_message extra, then closes
 * itself. The back button only finishes this screen.
 */
package com.garretia.app

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SearchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        val searchInput = findViewById<EditText>(R.id.searchInput)
        val btnSearch = findViewById<TextView>(R.id.btnSearch)
        val btnBack = findViewById<TextView>(R.id.btnBack)

        btnBack.setOnClickListener {
            finish()
        }

        btnSearch.setOnClickListener {
            val query = searchInput.text.toString().trim()
            // A blank or whitespace-only query does nothing, and the screen stays open.
            if (query.isNotEmpty()) {
                val intent = Intent(this, MainActivity::class.java).apply {
                    putExtra("initial_message", query)
                }
                startActivity(intent)
                // Finishing removes this screen, so going back from MainActivity skips it.
                finish()
            }
        }
    }
}
