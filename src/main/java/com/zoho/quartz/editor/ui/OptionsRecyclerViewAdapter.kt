/*
 * Shows a list of options in a RecyclerView using two row layouts: a color-cell row for each
 * ColorOption and an icon row for every other option. getItemViewType picks the row type from the
 * option's class. onCreateViewHolder inflates the matching layout and wires its click handler.
 * onBindViewHolder casts the option back to fill the row. Clicks pass the adapter, holder and
 * position to the listener given to setOnItemClickListener. The adapter shows its own copy of the
 * list, so setOptions is how callers change what is displayed.
 */
package com.zoho.quartz.editor.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zoho.quartz.R
import com.zoho.quartz.extensions.isDarkMode
import com.zoho.quartz.util.ColorCellView
import com.zoho.quartz.util.QuartzUtil

internal class OptionsRecyclerViewAdapter(private val context: Context, options: List<Option>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater
    /**
     * Filled by copying the caller's elements, so later changes to the caller's list are not shown
     * until setOptions is called.
     */
    private val options = ArrayList<Option>()
    /**
     * While null, row clicks do nothing.
     */
    private var onItemClickListener: RecyclerViewItemClickListener<OptionsRecyclerViewAdapter>? = null

    init {
        inflater = LayoutInflater.from(context)
        this.options.addAll(options)
    }

    fun setOnItemClickListener(onItemClickListener: RecyclerViewItemClickListener<OptionsRecyclerViewAdapter>?) {
        this.onItemClickListener = onItemClickListener
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setOptions(options: List<Option>) {
        this.options.clear()
        this.options.addAll(options)
        // Every row is redrawn because the old and new lists are not compared.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            VIEW_TYPE_DEFAULT -> {
                val layout = inflater.inflate(R.layout.qz_property_item_layout, parent, false)
                val viewHolder = PropertyViewHolder(layout)
                viewHolder.itemView.setOnClickListener {
                    // The position is read at click time because a holder is rebound to other
                    // positions as it is recycled; it can be RecyclerView.NO_POSITION (-1), which
                    // is passed on unchecked.
                    val adapterPosition = viewHolder.absoluteAdapterPosition
                    onItemClickListener?.onItemClicked(this, viewHolder, adapterPosition)
                }
                return viewHolder
            }

            VIEW_TYPE_COLOR -> {
                val layout = inflater.inflate(R.layout.qz_color_property_item_layout, parent, false)
                val viewHolder = ColorPropertyViewHolder(layout)
                viewHolder.itemView.setOnClickListener {
                    val adapterPosition = viewHolder.absoluteAdapterPosition
                    onItemClickListener?.onItemClicked(this, viewHolder, adapterPosition)
                }
                // Border color and corner radius do not depend on the option, so they are set once
                // per holder; border width is set on each bind instead.
                viewHolder.colorView.borderColor = ContextCompat.getColor(context, R.color.editor_color_cell_border_color)
                viewHolder.colorView.cornerRadius = QuartzUtil.dpToPxFloat(11f, context)
                return viewHolder
            }

            else -> throw IllegalStateException("Unknown view-type received..")
        }
    }

    override fun getItemCount(): Int {
        return options.size
    }

    override fun getItemViewType(position: Int): Int {
        val option: Option = options[position]
        // Any option that is not a ColorOption gets the default type, and onBindViewHolder then
        // casts it to DefaultOption.
        return if (option is ColorOption) VIEW_TYPE_COLOR else VIEW_TYPE_DEFAULT
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PropertyViewHolder) {
            val option = options[position] as DefaultOption
            holder.labelView.setText(option.label)
            holder.iconView.setImageDrawable(option.icon)
        } else if (holder is ColorPropertyViewHolder) {
            val option = options[position] as ColorOption
            holder.labelView.setText(option.label)
            holder.colorView.color = option.color
            // Width is 1 dp when a border is needed and 0 otherwise; it is reset on every bind so
            // a recycled cell does not keep the previous option's border.
            holder.colorView.borderWidth =
                if (isBorderRequired(option.color)) QuartzUtil.dpToPxFloat(
                    1f,
                    context
                ) else 0f
        }
    }

    // A border keeps a color cell visible when its color is close to the background.
    private fun isBorderRequired(color: Int): Boolean {
        val isDarkMode = context.isDarkMode()
        // In dark mode only near-black colors get a border; in light mode only near-white ones do.
        return if (isDarkMode) {
            QuartzUtil.isColorNearBlack(color)
        } else {
            QuartzUtil.isColorNearWhite(color)
        }
    }

    class PropertyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val labelView: TextView = view.findViewById(R.id.label_view)
        val iconView: ImageView = view.findViewById(R.id.icon_view)

    }

    class ColorPropertyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val labelView: TextView = view.findViewById(R.id.label_view)
        val colorView: ColorCellView = view.findViewById(R.id.color_view)

    }

    companion object {
        /**
         * Shared by getItemViewType and onCreateViewHolder; the values only need to differ.
         */
        private const val VIEW_TYPE_DEFAULT = 0
        private const val VIEW_TYPE_COLOR = 1
    }
}
