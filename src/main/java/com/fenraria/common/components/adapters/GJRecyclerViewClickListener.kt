/*
 * Turns touches on a RecyclerView into item tap and long-press callbacks that receive the touched
 * child view and its adapter position. A GestureDetector is fed through onInterceptTouchEvent. A
 * confirmed single tap is reported there and consumed, while a long press is reported from the
 * detector's own callback. Constructing an instance registers it on the list.
 */
package com.fenraria.common.components.adapters

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class GJRecyclerViewClickListener(private val recycleView: RecyclerView) : RecyclerView.OnItemTouchListener {

    var onClick: ((View, Int) -> Unit)? = null
    var onLongClick: ((View, Int) -> Unit)? = null

    private val onGestureListener = object : GestureDetector.SimpleOnGestureListener(){

        // Returning true makes the detector report true for the up event that completes a tap,
        // which onInterceptTouchEvent checks.
        override fun onSingleTapUp(motionEvent: MotionEvent): Boolean {
            return true
        }

        override fun onLongPress(motionEvent: MotionEvent) {
            recycleView.findChildViewUnder(motionEvent.x, motionEvent.y)?.let { view ->
                val position = recycleView.getChildAdapterPosition(view)
                // Children being removed or not yet laid out have no adapter position and are
                // ignored.
                if (position == RecyclerView.NO_POSITION) { return }
                onLongClick?.invoke(view, position)
            }
        }
    }

    private val gestureDetector = GestureDetector(recycleView.context, onGestureListener)

    init {
        recycleView.addOnItemTouchListener(this)
    }

    override fun onInterceptTouchEvent(recyclerView: RecyclerView, motionEvent: MotionEvent): Boolean {
        recycleView.findChildViewUnder(motionEvent.x, motionEvent.y)?.let { view ->
            if (gestureDetector.onTouchEvent(motionEvent)) {
                val position = recycleView.getChildAdapterPosition(view)
                if (position == RecyclerView.NO_POSITION) return false
                onClick?.invoke(view, position)
                // Intercepting here keeps the child from also handling this tap.
                return true
            }
        }
        return false
    }

    override fun onTouchEvent(recyclerView: RecyclerView, motionEvent: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}


}
