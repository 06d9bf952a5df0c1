// Stand-in for the DragDropSwipeRecyclerView library's adapter: binds a copy of the given list as dataSet and reorders that copy as items are dragged by their handle.
package com.ernestoyaquello.dragdropswiperecyclerview

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ernestoyaquello.dragdropswiperecyclerview.listener.OnItemDragListener

abstract class DragDropSwipeAdapter<T, U : DragDropSwipeAdapter.ViewHolder>(dataSet: MutableList<T>) : RecyclerView.Adapter<U>() {
    val dataSet = dataSet.toMutableList()
    abstract class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private var touchHelper: ItemTouchHelper? = null

    abstract fun getViewHolder(itemView: View): U
    abstract fun onBindViewHolder(item: T, viewHolder: U, position: Int)
    abstract fun getViewToTouchToStartDraggingItem(item: T, viewHolder: U, position: Int): View?
    abstract fun canBeSwiped(item: T, viewHolder: U, position: Int): Boolean

    override fun getItemCount() = dataSet.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): U {
        val layout = (parent as DragDropSwipeRecyclerView).itemLayoutId
        return getViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: U, position: Int) {
        val item = dataSet[position]
        onBindViewHolder(item, holder, position)
        getViewToTouchToStartDraggingItem(item, holder, position)?.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) touchHelper?.startDrag(holder)
            false
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        touchHelper = ItemTouchHelper(DragCallback(recyclerView as DragDropSwipeRecyclerView))
        touchHelper!!.attachToRecyclerView(recyclerView)
    }

    @Suppress("UNCHECKED_CAST")
    private inner class DragCallback(val list: DragDropSwipeRecyclerView) : ItemTouchHelper.Callback() {
        private var from = -1
        private val listener get() = list.dragListener as OnItemDragListener<T>?

        override fun isLongPressDragEnabled() = false

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            val orientation = list.orientation ?: return 0
            val p = viewHolder.adapterPosition
            val swipe = if (canBeSwiped(dataSet[p], viewHolder as U, p)) orientation.swipeFlagsValue else 0
            return makeMovementFlags(orientation.dragFlagsValue, swipe)
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val a = viewHolder.adapterPosition
            val b = target.adapterPosition
            val item = dataSet.removeAt(a)
            dataSet.add(b, item)
            notifyItemMoved(a, b)
            listener?.onItemDragged(a, b, item)
            return true
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) from = viewHolder.adapterPosition
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            val to = viewHolder.adapterPosition
            if (from >= 0 && to >= 0) listener?.onItemDropped(from, to, dataSet[to])
            from = -1
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            val p = viewHolder.adapterPosition
            dataSet.removeAt(p)
            notifyItemRemoved(p)
        }
    }
}
