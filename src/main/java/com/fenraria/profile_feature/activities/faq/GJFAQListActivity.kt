/*
 * Lists FAQs grouped by category. Tapping a question opens GJFAQDetailActivity, and the help
 * button opens the contact screen. onCreate wires the recycler view and adapter before reloadData
 * runs. reloadData loads every FAQ in a coroutine, flattens them into header and question cells,
 * and hands that list to the adapter.
 */
package com.fenraria.profile_feature.activities.faq

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.common.activities.startOn
import com.fenraria.common.models.common.maps.append
import com.fenraria.common.models.faq.GJFAQContent
import com.fenraria.common.models.faq.suspendableAll
import com.fenraria.common.utils.getCapitalizeWords
import com.fenraria.profile_feature.R
import com.fenraria.profile_feature.activities.contact.GJContactActivity
import com.fenraria.profile_feature.activities.faq.adapters.GJFAQListRecyclerAdapter
import kotlinx.coroutines.launch

class GJFAQListActivity: GJBaseActivity() {
    override val layoutId: Int?
        get() = R.layout.activity_faq_list

    private lateinit var recyclerView: RecyclerView
    private val adapter = GJFAQListRecyclerAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupShopsRecyclerView()
        reloadData()

        val getHelpButton = findViewById<Button>(R.id.get_help_button)
        getHelpButton.setOnClickListener {
            val intent = Intent(this, GJContactActivity::class.java)
            intent.startOn(this)
        }
    }

    private fun setupShopsRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view)

        recyclerView.layoutManager = LinearLayoutManager(this)

        // A selected question is passed as its map's JSON under the "content" extra, the key
        // GJFAQDetailActivity reads back. A null content, as category cells carry, opens nothing.
        adapter.onFAQItemSelected = { content ->
            content?.let {
                val intent = Intent(this, GJFAQDetailActivity::class.java)
                intent.putExtra("content", it.toMap.json)
                intent.startOn(this)
            }
        }

        recyclerView.adapter = adapter
    }

    override fun reloadData() {
        super.reloadData()

        // The suspending load is awaited inside the coroutine, and the cells are collected into a
        // fresh list that replaces the adapter's whole list.
        mainScope.launch {
            val faqs: MutableList<GJFAQListRecyclerAdapter.Companion.FAQCell> = mutableListOf()

            // One category header cell followed by the question cells of that category
            GJFAQContent.suspendableAll().groupBy({ it.category }, { it }).forEach { (category, contents) ->
                faqs.append(GJFAQListRecyclerAdapter.Companion.FAQCell(category.getCapitalizeWords().orEmpty(), GJFAQListRecyclerAdapter.Companion.FAQCell.ViewType.Category, null))
                // groupBy keeps categories in order of first appearance. For example, (billing Q1,
                // login Q2, billing Q3) becomes billing header, Q1, Q3, then login header, Q2.
                contents.forEach { content ->
                    faqs.append(GJFAQListRecyclerAdapter.Companion.FAQCell(content.question, GJFAQListRecyclerAdapter.Companion.FAQCell.ViewType.Question, content))
                }
            }
            adapter.faqs = faqs
            // notifyDataSetChanged redraws every row because the list is swapped whole rather than
            // diffed.
            adapter.notifyDataSetChanged()
        }
    }
}
