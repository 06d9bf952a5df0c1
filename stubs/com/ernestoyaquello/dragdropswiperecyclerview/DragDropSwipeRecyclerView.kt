// Stand-in for the DragDropSwipeRecyclerView library: a RecyclerView whose XML names its item layout (app:item_layout).
package com.ernestoyaquello.dragdropswiperecyclerview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener
import com.solvonix.dealert.R

class DragDropSwipeRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    val itemLayoutId: Int
    var orientation: ListOrientation? = null
    var dragListener: OnItemDragListener<*>? = null

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.DragDropSwipeRecyclerView)
        itemLayoutId = a.getResourceId(R.styleable.DragDropSwipeRecyclerView_item_layout, 0)
        a.recycle()
    }

    enum class ListOrientation(val dragFlagsValue: Int, var swipeFlagsValue: Int) {
        VERTICAL_LIST_WITH_UNCONSTRAINED_DRAGGING(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        )
    }
}
