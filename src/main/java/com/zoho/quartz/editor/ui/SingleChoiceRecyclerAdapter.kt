/*
 * Shows a list of strings as choices, highlighting at most one selected position. Each row is a
 * TextView built in code. Its background is a ripple selector wrapped around a state list that
 * draws a highlight color only in the selected state. Binding compares each position with
 * selectedPosition to set the view's selected state and text color. Clicks report the absolute
 * adapter position to the listener, which decides what becomes selected.
 */
package com.zoho.quartz.editor.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zoho.quartz.R
import com.zoho.quartz.util.QuartzUtil

internal class SingleChoiceRecyclerAdapter(private val context: Context, private val choices: List<String>) : RecyclerView.Adapter<SingleChoiceRecyclerAdapter.ChoiceItemViewHolder>() {
    private var onItemClickListener: RecyclerViewItemClickListener<SingleChoiceRecyclerAdapter>? = null
    /**
     * Null highlights no row, and so does any value outside 0 until choices.size.
     */
    private var selectedPosition: Int? = null

    fun setSelectedPosition(selectedPosition: Int?) {
        // This does not notify the adapter, so visible rows only change once they are rebound.
        this.selectedPosition = selectedPosition
    }

    fun setOnItemClickListener(onItemClickListener: RecyclerViewItemClickListener<SingleChoiceRecyclerAdapter>?) {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * Called once per holder so each row gets its own drawable; mutate() keeps this row's state
     * changes from affecting drawables that share its constant state.
     */
    private fun createBackgroundDrawable(): Drawable {
        val list = StateListDrawable()
        // Only the selected state has an entry, so unselected rows show just the ripple layer.
        list.addState(
            intArrayOf(android.R.attr.state_selected),
            QuartzUtil.getGradientDrawable(
                ContextCompat.getColor(
                    context,
                    R.color.editor_selected_content_highlight_color
                ),
                0,
                0
            )
        )
        return QuartzUtil.getRoundedSelector(
            ContextCompat.getColor(context, R.color.editor_action_ripple_color),
            0,
            true,
            list
        ).mutate()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoiceItemViewHolder {
        val textView = TextView(context)
        textView.textSize = 16f
        // Rows are at least 42 dp tall, with 12 dp horizontal and 8 dp vertical padding; relative
        // padding swaps start and end in right-to-left layouts.
        textView.minHeight = QuartzUtil.dpToPx(42, textView.context)
        textView.gravity = Gravity.CENTER_VERTICAL
        val horizontalPadding: Int = QuartzUtil.dpToPx(12, textView.context)
        val verticalPadding: Int = QuartzUtil.dpToPx(8, textView.context)
        textView.setPaddingRelative(
            horizontalPadding,
            verticalPadding,
            horizontalPadding,
            verticalPadding
        )
        // These layout params are set here because the view is created in code rather than
        // inflated against the parent; MATCH_PARENT makes the whole row width clickable and
        // highlighted.
        textView.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
        val viewHolder = ChoiceItemViewHolder(textView)
        viewHolder.itemView.setOnClickListener {
            // The position is read at click time because the holder may have been rebound since it
            // was created.
            onItemClickListener?.onItemClicked(this, viewHolder, viewHolder.absoluteAdapterPosition)
        }
        viewHolder.itemView.background = createBackgroundDrawable()
        return viewHolder
    }

    override fun getItemCount(): Int {
        return choices.size
    }

    override fun onBindViewHolder(holder: ChoiceItemViewHolder, position: Int) {
        holder.textView.text = choices[position]
        // Both branches set both properties because recycled views keep old values. For example,
        // with selectedPosition 2, only row 2 is selected and gets the primary text color.
        if (selectedPosition == null || position != selectedPosition) {
            holder.textView.isSelected = false
            holder.textView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.editor_action_window_text_color
                )
            )
        } else {
            holder.textView.isSelected = true
            holder.textView.setTextColor(ContextCompat.getColor(context, R.color.qz_primary_color))
        }
    }

    class ChoiceItemViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

}
