/*
 * Shows a single FAQ entry. onCreate parses the JSON string from the "content" extra into a
 * GJFAQContent, and reloadData writes its question and first answer into the two text views.
 */
package com.fenraria.profile_feature.activities.faq

import android.os.Bundle
import android.widget.TextView
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.models.common.maps.GJMap
import com.fenraria.common.models.faq.GJFAQContent
import com.fenraria.profile_feature.R

class GJFAQDetailActivity: GJBaseActivity() {
    override val layoutId: Int?
        get() = R.layout.activity_faq_detail

    var faqContent: GJFAQContent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra, faqContent stays null and both views are given null text.
        intent.getStringExtra("content")?.let {
            faqContent = GJFAQContent(GJMap(it))
        }
        reloadData()
    }

    override fun reloadData() {
        super.reloadData()
        val titleView = findViewById<TextView>(R.id.text_view_title)
        titleView.text = faqContent?.question
        val answerView = findViewById<TextView>(R.id.text_view_answer)
        // Only the first answer is shown; an empty answer list gives null here.
        answerView.text = faqContent?.answer?.firstOrNull()
    }
}
