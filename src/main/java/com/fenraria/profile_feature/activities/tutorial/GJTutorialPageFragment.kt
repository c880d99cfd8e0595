/*
 * Displays one tutorial page. The page index is kept in the fragment's arguments, and the image
 * resource name is built from it at view creation. The bottom button is shown only on the first
 * page and the top button only on the last. Tapping either one runs the supplied callback, or
 * finishes the host activity when there is none.
 */
package com.fenraria.profile_feature.activities.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.fenraria.common.utils.GJCountryRelatedImage
import com.fenraria.profile_feature.R

/**
 * The fragment manager restores a page through the constructor with no arguments and hands the
 * page's arguments back, so the index lives there and a restored page's buttons close its activity.
 */
class GJTutorialPageFragment(
    pageIndex: Int = 0,
    val onButtonPressed: (() -> Unit)? = null
) : Fragment() {
    companion object {
        const val kPageIndex = "kPageIndex"
    }

    init {
        arguments = Bundle().apply { putInt(kPageIndex, pageIndex) }
    }

    /**
     * This is read back from arguments rather than kept in a field, so it works after the fragment
     * is restored.
     */
    val pageIndex: Int get() = requireArguments().getInt(kPageIndex)

    private val imageRes: Int
        get() {
            // Resource names are 1-based: pageIndex 0 gives "tutorial_image_1", and 5 gives
            // "tutorial_image_6".
            return GJCountryRelatedImage.resourceId("tutorial_image_${pageIndex + 1}", requireContext())
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_tutorial_page, container, false)


        view.findViewById<ImageView>(R.id.iv_tutorial_image).setImageResource(imageRes)

        // INVISIBLE keeps the button's layout space, unlike GONE. Pages 1 to 4 show neither
        // button.
        view.findViewById<Button>(R.id.button_bottom).visibility =
            if (pageIndex == 0) View.VISIBLE else View.INVISIBLE

        // Index 5 is the last of the six pages the tutorial activity pages through.
        view.findViewById<Button>(R.id.button_top).visibility =
            if (pageIndex == 5) View.VISIBLE else View.INVISIBLE

            view.findViewById<Button>(R.id.button_bottom).setOnClickListener {
                // invoke returns Unit, which is not null, so finish is reached only when no
                // callback was given.
                onButtonPressed?.invoke() ?: activity?.finish()
            }

            view.findViewById<Button>(R.id.button_top).setOnClickListener {
                onButtonPressed?.invoke() ?: activity?.finish()
            }

        return view
    }
}
